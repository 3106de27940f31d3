/*
 * Checks that a custom trust store given to SslContextManager decides which HTTPS servers a plain
 * UrlConnectionClientFactory request accepts, and that the store is saved. Two self-signed
 * certificates are made with keytool, and each is served by its own HttpsServer. Only one goes
 * into the trust store, so one handshake succeeds and the other fails. A second manager built from
 * the same application context must then give the same trust decisions without being told the
 * store again.
 */
package com.valsafen.android.internal.network.http

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.valsafen.android.internal.network.respond
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClientFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException

@RunWith(RobolectricTestRunner::class)
class SslContextManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val password = "secret".toCharArray()

    /** A key store holding a new self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private fun selfSigned(name: String): KeyStore {
        // The PKCS12 file lives in the rule's temporary folder, so each run starts without earlier
        // key stores.
        val file = File(folder.root, "$name.p12")
        // keytool is found under the running JDK's java.home, so the test needs a full JDK with
        // that binary.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // The IP entry in the subject alternative name is what a hostname check matches when the
        // client connects by IP address. inheritIO sends keytool's output to the test log.
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", "secret", "-keypass", "secret"
        ).inheritIO().start()
        // A non-zero exit fails here, before a missing or partial file is loaded.
        assertEquals(0, process.waitFor())
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }

    private fun httpsServer(keyStore: KeyStore): HttpsServer {
        // The key store and the key were both made with the same password by keytool, so one char
        // array unlocks both.
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        // Port 0 lets the system pick a free port, which get later reads back from server.address.
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Only key managers are given, because the server only needs to present its
            // certificate; the trust arguments are left null.
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
            createContext("/") { exchange -> exchange.use { it.respond(200, "secure") } }
            start()
        }
    }

    /**
     * No trust settings are passed here. Which server is accepted rests on the store set on the
     * shared SslContextManager.
     */
    private fun get(server: HttpsServer) = runBlocking {
        String(UrlConnectionClientFactory("GET", URL("https://127.0.0.1:${server.address.port}/"), mapOf()).open().getBody())
    }

    @Test
    fun customKeyStoreIsPersistedAndTrustsOnlyItsCertificates() {
        val trusted = selfSigned("trusted")
        val other = selfSigned("other")
        val trustedCert = trusted.getCertificate("trusted") as X509Certificate
        val otherCert = other.getCertificate("other") as X509Certificate
        // BKS, the platform key store type, keeps its certificates under the null password that
        // SslContextManager stores and loads with.
        val trustStore = KeyStore.getInstance("BKS").apply {
            load(null, null)
            setCertificateEntry("trusted", trustedCert)
        }
        val context = RuntimeEnvironment.getApplication()
        // Setting the store on the shared instance is what later requests in get are expected to
        // pick up.
        SslContextManager.getSharedInstance(context).setCustomKeyStore(trustStore)

        val trustedServer = httpsServer(trusted)
        val otherServer = httpsServer(other)
        try {
            assertEquals("secure", get(trustedServer))
            // The other server's certificate is not in the store, so the TLS handshake itself is
            // refused.
            assertThrows(SSLHandshakeException::class.java) { get(otherServer) }
        } finally {
            trustedServer.stop(0)
            otherServer.stop(0)
        }

        // A new manager, as after a restart, loads the stored key store.
        val restored = SslContextManager(context).x509TrustManager
        // checkServerTrusted returns normally for a trusted chain and throws CertificateException
        // otherwise.
        restored.checkServerTrusted(arrayOf(trustedCert), "RSA")
        assertThrows(CertificateException::class.java) { restored.checkServerTrusted(arrayOf(otherCert), "RSA") }
    }
}
