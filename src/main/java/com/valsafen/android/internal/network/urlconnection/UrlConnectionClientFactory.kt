/*
 * Implements HttpRequest with java.net.HttpURLConnection. openConnection sets up a connection from
 * the request's method, URL, timeouts, headers and optional body, waits for the status, and wraps
 * the headers and a lazily opened body in an HTTPResponseImpl. The connection is kept in a field
 * so cancel and close can disconnect it, and closing the body stream closes the request. The
 * companion's create() exposes this class as an HTTPClient.
 */
package com.valsafen.android.internal.network.urlconnection

import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.http.HTTPClient
import com.valsafen.android.internal.network.http.HTTPResponseBody
import com.valsafen.android.internal.network.http.HTTPResponseImpl
import com.valsafen.android.internal.network.http.HttpRequest
import com.valsafen.android.internal.network.http.SslContextManager
import com.valsafen.android.internal.network.http.flattenHttpHeaders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * A request made with HttpURLConnection, which follows redirects and keeps cookies in the default
 * CookieHandler itself. HTTPS uses the socket factory of SslContextManager once it exists.
 */
class UrlConnectionClientFactory(
    requestMethod: String,
    url: URL,
    headers: Map<String, String>,
    body: ByteArray? = null,
    type: RequestType = RequestType.UNKNOWN,
    subType: RequestSubType = RequestSubType.UNKNOWN,
    mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
    responseType: ResponseType = ResponseType.UNKNOWN,
    connectTimeout: Int = 30_000,
    readTimeout: Int = 30_000,
    interceptors: List<HTTPInterceptor> = emptyList(),
) : HttpRequest(
    requestMethod, url, headers, body,
    type, subType, mediaType, responseType,
    connectTimeout, readTimeout,
    interceptors, Dispatchers.IO
) {

    /**
     * Set by openConnection and cleared by cancel, so it is null before the first open and after
     * any cancel.
     */
    private var connection: HttpURLConnection? = null

    /**
     * runInterruptible runs the blocking connect and read on the dispatcher and interrupts them if
     * the calling coroutine is cancelled.
     */
    override suspend fun openConnection(): HTTPResponseImpl = runInterruptible(dispatcher) {
        // Stored before any network work, so a cancel during connect or upload can already
        // disconnect it.
        val connection = (url.openConnection() as HttpURLConnection).also { this.connection = it }
        if (connection is HttpsURLConnection) {
            // When no shared SSL context exists, the connection keeps its default socket factory.
            SslContextManager.getSharedInstance(null)?.let { connection.sslSocketFactory = it.socketFactory }
        }
        connection.requestMethod = method
        connection.connectTimeout = connectTimeout
        connection.readTimeout = readTimeout
        headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        // doOutput must be set before outputStream is taken, and only requests with a body get
        // one; use closes the stream after writing.
        body?.let { body ->
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        // Blocks until the status line arrives, so the header fields and message read below are
        // already loaded.
        val status = connection.responseCode
        HTTPResponseImpl(
            this,
            connection.url,
            // The status line comes under the null key.
            connection.headerFields.filterKeys { it != null }.flattenHttpHeaders(),
            status,
            connection.responseMessage,
            HTTPResponseBody.ByteStream(ConnectionInputStream(connection), createBodyScope())
        )
    }

    override fun close(cause: String) {
        // The cause is ignored, and closing is the same as cancelling.
        cancel()
    }

    override fun cancel() {
        connection?.disconnect()
        // Clearing the field makes a second cancel do nothing.
        connection = null
    }

    /**
     * Opens the body only when it is first read, so an error status raises its IOException
     * (FileNotFoundException for 404) from the read rather than from open().
     */
    private inner class ConnectionInputStream(connection: HttpURLConnection) : InputStream() {
        /**
         * Fetched on the first read, so an error status throws from that read and not while
         * opening.
         */
        private val stream: InputStream by lazy { connection.inputStream }

        override fun read(): Int = stream.read()

        override fun read(b: ByteArray, off: Int, len: Int): Int = stream.read(b, off, len)

        override fun close() {
            // Closing the body closes the whole request, not only this stream.
            this@UrlConnectionClientFactory.close()
        }
    }

    companion object {
        /**
         * The HTTPClient that makes these requests, the engine NetworkClient uses by default.
         */
        @JvmStatic
        fun create(): HTTPClient = object : HTTPClient {
            // Each call builds a new request object, and nothing is sent until it is opened.
            override fun request(
                method: String, url: URL, headers: Map<String, String>,
                body: ByteArray?,
                type: RequestType, subType: RequestSubType, mediaType: RequestMediaType, responseType: ResponseType,
                connectTimeout: Int, readTimeout: Int,
                interceptors: List<HTTPInterceptor>
            ): HttpRequest = UrlConnectionClientFactory(
                method, url, headers, body,
                type, subType, mediaType, responseType,
                connectTimeout, readTimeout,
                interceptors
            )
        }
    }
}
