/*
 * Checks that HTTP interceptors passed to UrlConnectionClientFactory can rewrite an outgoing
 * request and its response, and can answer a request themselves so it never reaches the network.
 * The TestServer echoes the request path and the X-Token header in the body, so the body shows
 * which URL and headers were really sent. Each test builds a client with request, opens it inside
 * runBlocking, then checks status, headers and body.
 */
package com.valsafen.android.internal.network.http

import com.valsafen.android.api.network.http.BodyInterceptor
import com.valsafen.android.api.network.http.ChunkInterceptor
import com.valsafen.android.api.network.http.CompleteHTTPResponse
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.InterceptableHTTPRequest
import com.valsafen.android.api.network.http.InterceptableHTTPResponse
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.TestServer
import com.valsafen.android.internal.network.respond
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClientFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpRequestTest {

    /**
     * The body is the path, a space, then the first X-Token value, so a rewritten URL and an added
     * header both show up in it.
     */
    private val server = TestServer { exchange ->
        exchange.respond(200, exchange.requestURI.path + " " + exchange.requestHeaders.getFirst("X-Token"))
    }

    @After
    fun tearDown() = server.close()

    /**
     * The URL, method, types and the 30-second timeouts stay fixed. Only the interceptors change
     * between tests, so a different echoed path can come only from an interceptor.
     */
    private fun request(vararg interceptors: HTTPInterceptor) = UrlConnectionClientFactory(
        "GET", server.url("/a"), mapOf(), null,
        RequestType.MANIFEST, RequestSubType.UNKNOWN, RequestMediaType.UNKNOWN, ResponseType.UNKNOWN,
        30_000, 30_000, interceptors.toList()
    )

    @Test
    fun interceptorsRewriteTheRequestAndTheResponse() = runBlocking {
        val response = request(object : HTTPInterceptor {
            override suspend fun onRequest(request: InterceptableHTTPRequest) {
                // Replacing the URL here happens before the connection is made, which is why the
                // server echoes /b and not /a.
                request.url = server.url("/b")
                request.headers = mapOf("X-Token" to "t")
            }

            override suspend fun onResponse(response: InterceptableHTTPResponse) {
                response.status = 299
                // Adds to the existing headers rather than replacing them.
                response.headers = response.headers + ("X-Seen" to "yes")
                response.onBody(object : BodyInterceptor {
                    // The server sends "/b t". Uppercasing gives "/B T" and reversing that gives
                    // "T B/". Reversing and uppercasing give the same result in either order here,
                    // so the assertion proves that both interceptors ran, but not which ran first.
                    override suspend fun onBody(body: ByteArray) = body.reversedArray()
                })
                response.onChunk(object : ChunkInterceptor {
                    override suspend fun onChunk(chunk: ByteArray) = String(chunk).uppercase().toByteArray()
                })
            }
        }).open()

        assertEquals(299, response.status)
        assertEquals("yes", response.headers["X-Seen"])
        assertEquals("T B/", String(response.getBody()))
    }

    @Test
    fun respondWithAnswersWithoutARequest() = runBlocking {
        val response = request(object : HTTPInterceptor {
            override suspend fun onRequest(request: InterceptableHTTPRequest) {
                // The canned response carries status 203 and the body "canned", and gives the
                // request's own URL as its URL.
                request.respondWith(CompleteHTTPResponse(request, request.url, 203, "Canned", mapOf(), "canned".toByteArray()))
            }
        }).open()

        assertEquals(203, response.status)
        assertEquals("canned", String(response.getBody()))
        // Zero hits shows that respondWith stopped the request before any connection was made.
        assertEquals(0, server.hits)
    }
}
