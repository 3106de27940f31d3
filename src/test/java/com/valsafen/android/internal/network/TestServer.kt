/*
 * Runs a JDK HttpServer on a free loopback port, hands every exchange to one handler and counts
 * the hits. respond writes a body of fixed length.
 */
package com.valsafen.android.internal.network

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL

/** An HTTP server on 127.0.0.1 that answers every request with [handler]. */
class TestServer(handler: (HttpExchange) -> Unit) : AutoCloseable {
    var hits = 0
        private set
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // exchange.use closes the exchange after the handler returns or throws, which ends the
        // response.
        createContext("/") { exchange -> hits++; exchange.use(handler) }
        start()
    }

    fun url(path: String) = URL("http://127.0.0.1:${server.address.port}$path")

    /**
     * stop(0) does not wait for exchanges still in progress.
     */
    override fun close() = server.stop(0)
}

fun HttpExchange.respond(status: Int, body: String) {
    val bytes = body.toByteArray()
    // Giving the exact byte count sends a Content-Length header instead of chunked encoding.
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}
