// Stand-in for the outside analytics endpoint (AnalyticsReporterTask.ANALYTICS_URI and its
// fallback): a local HTTP server on 127.0.0.1 that records every request it receives and answers
// 200 with an empty body.
package com.valsafen.android.standin

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AnalyticsEndpointStandIn : Closeable {

    class Received(val method: String, val path: String, val contentType: String?, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val received = LinkedBlockingQueue<Received>()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/t"

    init {
        server.createContext("/") { exchange ->
            received.add(
                Received(
                    exchange.requestMethod,
                    exchange.requestURI.path,
                    exchange.requestHeaders.getFirst("Content-Type"),
                    exchange.requestBody.readBytes().decodeToString()
                )
            )
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    /**
     * The next request received, waiting up to timeoutMillis; null if none came.
     */
    fun next(timeoutMillis: Long): Received? = received.poll(timeoutMillis, TimeUnit.MILLISECONDS)

    override fun close() {
        server.stop(0)
    }
}
