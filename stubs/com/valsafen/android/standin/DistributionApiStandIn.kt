// Stand-in for the outside ZalviNix distribution API: a local HTTP server on 127.0.0.1 that
// answers GET /distributions/{id} from the file {id}.json under root ("{origin}" becomes this
// server's origin): 404 when there is no such file, 410 when the file holds "deleted": true and
// 423 when it holds "accountLocked": true. Any other path is served as a file from root (the
// endpoints' streams), 404 when missing. It records each request it answers.
package com.valsafen.android.standin

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class DistributionApiStandIn(private val root: File) : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val received = LinkedBlockingQueue<String>()

    val origin: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            received.add(path)
            val id = path.removePrefix("/distributions/").takeIf { it != path }
            val file = File(root, id?.let { "$it.json" } ?: path.removePrefix("/"))
            val body = if (file.isFile && file.canonicalPath.startsWith(root.canonicalPath)) {
                file.readText().replace("{origin}", origin).toByteArray()
            } else {
                null
            }
            val text = body?.toString(Charsets.UTF_8).orEmpty()
            val status = when {
                body == null -> 404
                id != null && Regex("\"deleted\"\\s*:\\s*true").containsMatchIn(text) -> 410
                id != null && Regex("\"accountLocked\"\\s*:\\s*true").containsMatchIn(text) -> 423
                else -> 200
            }
            if (status == 200) {
                exchange.sendResponseHeaders(200, body!!.size.toLong())
                exchange.responseBody.write(body)
            } else {
                exchange.sendResponseHeaders(status, -1)
            }
            exchange.close()
        }
        server.start()
    }

    /**
     * The path of the next request answered, waiting up to timeoutMillis; null if none came.
     */
    fun next(timeoutMillis: Long): String? = received.poll(timeoutMillis, TimeUnit.MILLISECONDS)

    override fun close() {
        server.stop(0)
    }
}
