// Stand-in for the outside license server (LicenseSelector.DEFAULT_LICENSE_URL): a local HTTP
// server on 127.0.0.1 that refuses every license request (403, empty body). Point
// ValsaFenConfig.licenseUrl at its url.
package com.valsafen.android.standin

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenseServerStandIn : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * Number of license requests refused so far.
     */
    @Volatile
    var refused = 0
        private set

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/1/"

    init {
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            refused++
            exchange.sendResponseHeaders(403, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
