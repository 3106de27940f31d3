package app

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A short silent WAV (16-bit mono PCM) and a server for it on 127.0.0.1 that keeps the request headers. */
object Media {
  fun wav(millis: Int = 500, rate: Int = 8000): ByteArray {
    val samples = rate * millis / 1000
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    header.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
      .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
      .put("data".toByteArray()).putInt(samples * 2)
    return ByteArrayOutputStream().apply { write(header.array()); write(ByteArray(samples * 2)) }.toByteArray()
  }

  /** Serves [body] at /clip.wav, 404 elsewhere; headers of each request go to [requests]. */
  fun serve(body: ByteArray, requests: MutableList<Map<String, List<String>>>): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      synchronized(requests) { requests.add(exchange.requestHeaders.toMap()) }
      if (exchange.requestURI.path == "/clip.wav") {
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      } else {
        exchange.sendResponseHeaders(404, -1)
        exchange.close()
      }
    }
    server.start()
    return server
  }
}
