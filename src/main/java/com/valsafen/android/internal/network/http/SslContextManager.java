/*
 * Supplies a TLS socket factory and an X509 trust manager. It starts from the platform default
 * factory and switches to one backed by a key store that an earlier setCustomKeyStore call wrote
 * to two files under the app's files directory. setCustomKeyStore installs the store at once and
 * persists the store and its type name, so later constructions reload it. getSharedInstance gives
 * a process-wide instance, but the constructor is public, so other instances can exist and each
 * reads the files on its own.
 */
package com.valsafen.android.internal.network.http;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslContextManager {
    private static String TAG = "SSLContext";
    private static SslContextManager singleton;
    private final Context appContext;
    private SSLSocketFactory socketFactory;
    private final File persistentKeyStoreFile;
    private final File persistentKeyStoreTypeFile;
    private X509TrustManager x509TrustManager;

    /**
     * The first call with a non-null context creates the shared instance; a null context before
     * that returns null, and once the instance exists the argument is ignored.
     */
    public static synchronized SslContextManager getSharedInstance(Context context) {
        if (singleton == null) {
            if (context == null) {
                return null;
            }
            singleton = new SslContextManager(context);
        }
        return singleton;
    }


    public SslContextManager(Context context) {
        this.appContext = context;
        this.socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // mkdirs on the parent makes the shared subdirectory exist before setCustomKeyStore tries
        // to write either file.
        File keyStoreFile = new File(context.getFilesDir() + "/theostorage" + "/sslContextKeyStore.ks");
        keyStoreFile.getParentFile().mkdirs();
        this.persistentKeyStoreFile = keyStoreFile;
        File keyStoreFileType = new File(context.getFilesDir() + "/theostorage" + "/sslContextKeyStoreType.ks");
        keyStoreFileType.getParentFile().mkdirs();
        this.persistentKeyStoreTypeFile = keyStoreFileType;

        // Loading runs if either file exists; if only one is present, opening the other throws an
        // IOException that is caught below, leaving the default factory.
        if (this.persistentKeyStoreTypeFile.exists() || this.persistentKeyStoreFile.exists()) {
            ObjectInputStream typeInputStream = null;
            FileInputStream keyStoreInputStream = null;
            try {
                typeInputStream = new ObjectInputStream(new FileInputStream(this.persistentKeyStoreTypeFile));
                // The type file holds a single string written with writeUTF in setCustomKeyStore,
                // so it must be read back with readUTF.
                String type = typeInputStream.readUTF();
                KeyStore keyStore = KeyStore.getInstance(type);
                keyStoreInputStream = new FileInputStream(this.persistentKeyStoreFile);
                keyStore.load(keyStoreInputStream, null);

                this.x509TrustManager = new KeyStoreTrustManager(keyStore);

                TrustManager[] trustManagerArray = new TrustManager[]{this.x509TrustManager};

                // Only trust managers are supplied; the null key managers and null random source
                // let the provider use its own defaults.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagerArray, null);
                this.socketFactory = sslContext.getSocketFactory();
            } catch (IOException | KeyManagementException | KeyStoreException | CertificateException |
                     NoSuchAlgorithmException exception) {
                // keep the default socket factory
            } finally {
                closeQuietly(typeInputStream);
                closeQuietly(keyStoreInputStream);
            }
        }
        // Falls back to the no-argument KeyStoreTrustManager when no trust manager was built
        // above; if that also fails, getX509TrustManager returns null while getSocketFactory still
        // returns a factory.
        if (this.x509TrustManager == null) try {
            this.x509TrustManager = new KeyStoreTrustManager();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Log.d(TAG, "Failed to initialise SSLContext");
        }
    }

    public SSLSocketFactory getSocketFactory() {
        return this.socketFactory;
    }

    public X509TrustManager getX509TrustManager() {
        return this.x509TrustManager;
    }

    /**
     * The trust manager and factory are replaced before anything is written, so a failed write
     * only prints a stack trace: the new store applies to this instance but is not reloaded by the
     * next one.
     */
    public void setCustomKeyStore(KeyStore keyStore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        this.x509TrustManager = new KeyStoreTrustManager(keyStore);
        TrustManager[] trustManagerArray = new TrustManager[]{this.x509TrustManager};
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerArray, null);
        this.socketFactory = sslContext.getSocketFactory();
        OutputStream os = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            os = new FileOutputStream(this.persistentKeyStoreFile);
            keyStore.store(os, null);
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(this.persistentKeyStoreTypeFile));
            objectOutputStream.writeUTF(keyStore.getType());
            // Closing inside the try flushes the buffered type string, and any failure while doing
            // so reaches the catch instead of being swallowed.
            objectOutputStream.close();
        } catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException exception) {
            exception.printStackTrace();
        } finally {
            closeQuietly(os);
            closeQuietly(objectOutputStream);
        }
    }

    /**
     * Swallows IOException and ignores null, so it can be called on streams that were never opened
     * because an earlier step threw.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }
}
