// Stand-in for an outside HESP server and its time server: a local HTTP server on 127.0.0.1 that
// serves the manifest and the initialization and continuation packets from the files under root
// (the query string is not part of the file name; "{origin}" in a .json file becomes this server's
// origin, as a real server names its own time source), and at /time the current time in seconds
// as text, shifted by timeOffsetMillis. It records each request it answers.
package com.valsafen.android.standin

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class HespServerStandIn(private val root: File) : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val received = LinkedBlockingQueue<String>()

    /**
     * Added to the local clock for the time the server reports.
     */
    @Volatile
    var timeOffsetMillis: Long = 0

    val origin: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            received.add(exchange.requestURI.toString())
            val file = File(root, path.removePrefix("/"))
            val body = when {
                path == "/time" -> String.format(Locale.ROOT, "%.3f", (System.currentTimeMillis() + timeOffsetMillis) / 1000.0).toByteArray()
                !file.isFile || !file.canonicalPath.startsWith(root.canonicalPath) -> null
                file.name.endsWith(".json") -> file.readText().replace("{origin}", origin).toByteArray()
                else -> file.readBytes()
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
    }

    /**
     * The path and query of the next request answered, waiting up to timeoutMillis; null if none came.
     */
    fun next(timeoutMillis: Long): String? = received.poll(timeoutMillis, TimeUnit.MILLISECONDS)

    override fun close() {
        server.stop(0)
    }
}
