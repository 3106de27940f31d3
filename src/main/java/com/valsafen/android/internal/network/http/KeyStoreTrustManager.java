/*
 * Wraps the first X509TrustManager that the platform's default TrustManagerFactory builds for a
 * key store, and hands every certificate check and issuer query to it. The constructor picks that
 * manager once, and the three overrides only delegate, so trust decisions are those of the default
 * algorithm over the given store.
 */
package com.valsafen.android.internal.network.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates of the given key store, or the platform's trusted certificates when none
 * is given.
 */
public class KeyStoreTrustManager implements X509TrustManager {
    private final X509TrustManager trustManager;

    public KeyStoreTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        // A null key store makes TrustManagerFactory.init fall back to the platform's default
        // trust anchors.
        this(null);
    }

    public KeyStoreTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        X509TrustManager x509TrustManager = null;
        // The factory may return several managers, and only the first X509 one is kept.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        // With no X509 manager, construction fails here, so trustManager is never null afterwards.
        if (x509TrustManager == null) {
            throw new KeyStoreException("No X509TrustManager for the key store");
        }
        this.trustManager = x509TrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
