/*
 * Stand-in for the DRM licence servers the content protection integrations talk to (the plain
 * Widevine/PlayReady/ClearKey servers, device provisioning, DRMtoday, Vudrm and Xstream's ticket
 * and licence servers). The real servers and the device CDM are outside this project, so this
 * HTTP server on 127.0.0.1 answers each request from what it receives, in the form each vendor's
 * response takes. A "licence" is the SHA-256 digest of the challenge it answers ([licenseFor]);
 * a ClearKey key is the digest of its key id, cut to 16 bytes.
 */
package drmserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64

class DrmLicenseServer : AutoCloseable {
    class Received(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray)

    private class Refused(val status: Int, message: String) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val tickets = mutableSetOf<String>()

    /** Every request received, in order. */
    val received = mutableListOf<Received>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val request = Received(
            exchange.requestMethod,
            exchange.requestURI.path,
            (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split('=', limit = 2) + "").map { part -> URLDecoder.decode(part, "UTF-8") }
                key to value
            },
            exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") },
            exchange.requestBody.readBytes(),
        )
        synchronized(received) { received += request }
        val (status, type, body) = try {
            Triple(200, "", answer(request))
        } catch (refused: Refused) {
            Triple(refused.status, "text/plain", refused.message!!.encodeToByteArray())
        } catch (e: Exception) {
            Triple(400, "text/plain", e.toString().encodeToByteArray())
        }
        val contentType = type.ifEmpty { if (body.firstOrNull() == '{'.code.toByte()) "application/json" else if (body.firstOrNull() == '<'.code.toByte()) "text/xml" else "application/octet-stream" }
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, body.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(body) }
    }

    private fun answer(request: Received): ByteArray = when (request.path.trimEnd('/')) {
        // Plain Widevine server: the challenge is the body, the licence comes back as bytes.
        "/widevine" -> licenseFor(challenge(request.body))
        // PlayReady SOAP: the licence comes back inside an XML envelope.
        "/playready" -> {
            if (request.headers["soapaction"].isNullOrEmpty()) throw Refused(400, "SOAPAction missing")
            playReadyEnvelope(challenge(request.body))
        }
        // ClearKey: {"kids":[...]} in, {"keys":[{"kty","kid","k"}]} out, in plain base64.
        "/clearkey" -> {
            val kids = JSONObject(request.body.decodeToString()).getJSONArray("kids")
            val keys = JSONArray()
            for (i in 0 until kids.length()) {
                val kid = Base64.getUrlDecoder().decode(kids.getString(i))
                keys.put(JSONObject().put("kty", "oct").put("kid", Base64.getEncoder().encodeToString(kid)).put("k", Base64.getEncoder().encodeToString(sha256(kid).copyOf(16))))
            }
            JSONObject().put("keys", keys).toString().encodeToByteArray()
        }
        // Device provisioning: the signed request travels as a query parameter.
        "/provisioning" -> licenseFor(challenge(request.query["signedRequest"].orEmpty().encodeToByteArray()))
        // DRMtoday: needs a token or custom data; Widevine licences come back as JSON.
        "/drmtoday" -> {
            if (request.headers["x-dt-auth-token"] == null && request.headers["dt-custom-data"] == null) throw Refused(401, "No DRMtoday authentication")
            if (request.headers["soapaction"] != null) playReadyEnvelope(challenge(request.body)) else licenseJson(challenge(request.body))
        }
        // Vudrm: {"token", "drm_info": [unsigned bytes], "kid"} in, the licence bytes out.
        "/vudrm" -> {
            val json = JSONObject(request.body.decodeToString())
            if (json.optString("token").isEmpty()) throw Refused(401, "No Vudrm token")
            val info = json.getJSONArray("drm_info")
            licenseFor(challenge(ByteArray(info.length()) { info.getInt(it).toByte() }))
        }
        // Xstream ticket server: a ticket for the stream, and the licence server to use it with.
        "/xstream/ticket" -> {
            val json = JSONObject(request.body.decodeToString())
            val ticket = hex(sha256("${json.getString("streamId")}|${json.getString("drmType")}|${json.getString("licenseType")}|${request.headers["xssession"]}".encodeToByteArray()))
            synchronized(tickets) { tickets += ticket }
            JSONObject().put("ticket", ticket).put("licenseServerUrl", "$url/xstream/license").toString().encodeToByteArray()
        }
        // Xstream licence server: PlayReady sends the ticket as a header, Widevine in a JSON body.
        "/xstream/license" -> {
            val headerTicket = request.headers["ticket"]
            val json = if (headerTicket == null) JSONObject(request.body.decodeToString()) else null
            val ticket = headerTicket ?: json!!.getString("ticket")
            if (synchronized(tickets) { ticket !in tickets }) throw Refused(403, "Unknown ticket")
            if (json == null) playReadyEnvelope(challenge(request.body))
            else licenseJson(challenge(Base64.getDecoder().decode(json.getString("payload"))))
        }
        else -> throw Refused(404, "No licence server at ${request.path}")
    }

    private fun challenge(bytes: ByteArray) = bytes.also { if (it.isEmpty()) throw Refused(400, "Empty challenge") }

    private fun licenseJson(challenge: ByteArray) =
        JSONObject().put("license", Base64.getEncoder().encodeToString(licenseFor(challenge))).toString().encodeToByteArray()

    private fun playReadyEnvelope(challenge: ByteArray) =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><AcquireLicenseResponse><License>${Base64.getEncoder().encodeToString(licenseFor(challenge))}</License></AcquireLicenseResponse>".encodeToByteArray()

    companion object {
        /** The licence this server issues for [challenge]. */
        fun licenseFor(challenge: ByteArray): ByteArray = sha256(challenge)

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}
