/*
 * Checks that a NetworkClient built from only a context uses the URL-connection engine under
 * Robolectric. It also checks that registered HTTP interceptors run and see the request type given
 * at creation. A local TestServer answers the GET, so the request goes all the way from
 * interceptor to response body.
 */
package com.valsafen.android.internal.network

import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.InterceptableHTTPRequest
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClientFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkClientTest {

    @Test
    fun picksTheDefaultEngineAndTagsTheRequest() {
        // HttpEngine, which useHttpEngine picks, needs the platform's native Cronet and does not
        // run under Robolectric.
        val network = NetworkClient(RuntimeEnvironment.getApplication())
        // Collects the request types the interceptor sees, to show that it ran exactly once and
        // with MANIFEST.
        val seen = mutableListOf<RequestType>()
        network.addHTTPInterceptor(object : HTTPInterceptor {
            override suspend fun onRequest(request: InterceptableHTTPRequest) {
                seen += request.type
            }
        })
        TestServer { it.respond(200, "ok") }.use { server ->
            val request = network.createInterceptableRequest("GET", server.url("/"), mapOf(), type = RequestType.MANIFEST)
            // The request object itself is the URL-connection engine's factory type.
            assertTrue(request is UrlConnectionClientFactory)
            // open suspends, so runBlocking drives it until the body is read.
            assertEquals("ok", String(runBlocking { request.open().getBody() }))
            assertEquals(listOf(RequestType.MANIFEST), seen)
        }
    }
}
