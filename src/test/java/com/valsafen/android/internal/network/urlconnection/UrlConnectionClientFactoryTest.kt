/*
 * Exercises UrlConnectionClientFactory against a local TestServer. The tests check that the method
 * and body reach the server, that a 404 opens normally but fails when the body is read, that a
 * closed port fails at open, and that the platform CookieHandler carries cookies from one request
 * to the next. On its default route the server echoes the method in X-Method, and the Cookie
 * header followed by the request body as the response body.
 */
package com.valsafen.android.internal.network.urlconnection

import com.valsafen.android.internal.network.TestServer
import com.valsafen.android.internal.network.respond
import com.valsafen.android.internal.util.get
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.ServerSocket
import java.net.URL

class UrlConnectionClientFactoryTest {

    private val server = TestServer { exchange ->
        when (exchange.requestURI.path) {
            "/missing" -> exchange.respond(404, "not here")
            "/login" -> {
                // Sets a cookie that a CookieManager installed as default should send back on the
                // next request.
                exchange.responseHeaders.add("Set-Cookie", "session=abc")
                exchange.respond(200, "")
            }
            else -> {
                exchange.responseHeaders.add("X-Method", exchange.requestMethod)
                val cookie = exchange.requestHeaders.getFirst("Cookie") ?: ""
                // With no Cookie header and no request body, this echoes an empty string, which is
                // what the plain GET expects.
                exchange.respond(200, cookie + String(exchange.requestBody.readBytes()))
            }
        }
    }

    @After
    fun tearDown() {
        server.close()
        // The default CookieHandler is shared by the whole process. Resetting it stops the cookie
        // test's manager from sending cookies in other tests.
        CookieHandler.setDefault(null)
    }

    @Test
    fun getAndPostReturnStatusHeadersAndBody() = runBlocking {
        val get = UrlConnectionClientFactory("GET", server.url("/a"), mapOf("Accept" to "text")).open()
        assertEquals(200, get.status)
        assertEquals("GET", get.headers.get("X-Method", true))
        assertEquals("", String(get.getBody()))

        // A POST with a body; the echo must return exactly those bytes, with no cookie in front,
        // since no CookieHandler is set here.
        val post = UrlConnectionClientFactory("POST", server.url("/a"), mapOf(), "payload".toByteArray()).open()
        assertEquals("POST", post.headers.get("X-Method", true))
        assertEquals("payload", String(post.getBody()))
    }

    @Test
    fun notFoundFailsOnReadAndClosedPortFailsOnOpen() {
        // Opening a 404 does not throw: the status is available first.
        val response = runBlocking { UrlConnectionClientFactory("GET", server.url("/missing"), mapOf()).open() }
        assertEquals(404, response.status)
        // The failure comes only when the body is read, as HttpURLConnection throws
        // FileNotFoundException for a 404 input stream.
        assertThrows(FileNotFoundException::class.java) { runBlocking { response.getBody() } }

        // Binding to port 0 and closing the socket at once yields a port with no listener, so
        // connecting to it is refused.
        val port = ServerSocket(0).use { it.localPort }
        assertThrows(ConnectException::class.java) {
            runBlocking { UrlConnectionClientFactory("GET", URL("http://127.0.0.1:$port/"), mapOf()).open() }
        }
    }

    @Test
    fun cookiesFromAResponseAreSentOnTheNextRequest() = runBlocking {
        // A default CookieManager accepts cookies from the server that set them.
        CookieHandler.setDefault(CookieManager())
        UrlConnectionClientFactory("GET", server.url("/login"), mapOf()).open().getBody()
        val next = UrlConnectionClientFactory("GET", server.url("/a"), mapOf()).open()
        // The echoed body is the Cookie header sent on the second request, so it shows the session
        // cookie was stored and sent again.
        assertEquals("session=abc", String(next.getBody()))
    }
}
