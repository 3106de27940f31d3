/*
 * Runs one HTTP request through Cronet's callback API and exposes the response as a blocking
 * InputStream. openConnection builds and starts a UrlRequest, then blocks on the shared
 * ConditionVariable `operation` until CronetCallback records response info or an exception and
 * opens it. Each body read repeats that handshake: the stream closes `operation`, asks the
 * UrlRequest to fill a direct buffer, and waits until onReadCompleted, onSucceeded or onFailed
 * opens it again. The fields responseInfo, exception, finished, readBuffer and urlRequest are
 * written by callbacks and read by the waiting thread. Cookies from every redirect and response
 * are stored in a CookieHandler and added to outgoing requests.
 */
package com.valsafen.android.internal.network.cronet

import android.util.Log
import androidx.media3.common.util.ConditionVariable
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.http.CookieUtils
import com.valsafen.android.internal.network.http.HTTPResponseBody
import com.valsafen.android.internal.network.http.HTTPResponseImpl
import com.valsafen.android.internal.network.http.HttpRequest
import com.valsafen.android.internal.network.http.flattenHttpHeaders
import com.valsafen.android.internal.network.http.isCompressed
import com.valsafen.android.internal.network.http.unflattenHttpHeaders
import com.valsafen.android.internal.util.LoggerImpl
import com.valsafen.android.internal.util.MapUtils
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URISyntaxException
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

class CronetHTTPRequest(
    private val cronetEngine: CronetEngine,
    dispatcher: CoroutineDispatcher,
    method: String,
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
    method, url, headers, body,
    type, subType, mediaType, responseType,
    connectTimeout, readTimeout,
    interceptors, dispatcher
), HTTPRequest, AutoCloseable {

    /**
     * Created anew by each openConnection call and passed to every UrlRequest built afterwards,
     * including redirect reissues; cancel closes and drops it.
     */
    private var callback: CronetCallback? = null

    /**
     * Set only by onSucceeded; a read that wakes with this true returns -1 instead of flipping the
     * buffer.
     */
    private var finished = false

    /**
     * Allocated lazily by the first body read; its remaining bytes are data Cronet delivered that
     * the caller has not yet copied out.
     */
    private var readBuffer: ByteBuffer? = null

    /**
     * The request currently in flight; a manually reissued redirect replaces it.
     */
    private var urlRequest: UrlRequest? = null

    /**
     * Null until onResponseStarted, so openConnection can only use it after the first wait
     * succeeds.
     */
    private var responseInfo: UrlResponseInfo? = null

    /**
     * Failure recorded on a callback or reader path and rethrown on the waiting thread.
     */
    private var exception: IOException? = null

    /**
     * Cronet callbacks and the upload provider run here; a dispatcher that already wraps an
     * executor is used directly, any other is adapted.
     */
    private val executor: Executor = when (dispatcher) {
        is ExecutorCoroutineDispatcher -> dispatcher.executor
        else -> dispatcher.asExecutor()
    }
    /**
     * Lazy, so the handler is looked up only when the first request is built or the first cookie
     * arrives.
     */
    private val cookieHandler: CookieHandler by lazy {
        defaultCookieHandler()
    }

    // Signalled by the Cronet callback whenever the request makes progress.
    internal val operation = ConditionVariable()

    /**
     * Waits at most connectTimeout + 5 ms, e.g. 30_005 ms for the default, and runInterruptible
     * lets coroutine cancellation interrupt the blocked thread. The ConditionVariable starts
     * closed, so the first open from the callback ends the wait.
     */
    @Throws(IOException::class)
    override suspend fun openConnection(): HTTPResponseImpl {
        callback = CronetCallback()
        val urlString = url.toString()
        val request = buildRequest(urlString, headers).also { this.urlRequest = it }
        request.start()
        try {
            // Wait until the callback reports the response start or a failure.
            if (withTimeoutOrNull(connectTimeout + 5L) { runInterruptible { operation.block() } } == null) {
                throw SocketTimeoutException("Timed out while connecting")
            }
        } catch (e: Throwable) {
            // A failure the callback recorded takes precedence over the timeout or interruption
            // that ended the wait.
            throw exception ?: e
        }
        // onFailed and redirect errors open `operation` too, so an exception must be checked
        // before assuming responseInfo is set.
        exception?.let { throw it }
        val responseInfo = checkNotNull(this.responseInfo)
        // When the headers mark the body as compressed, Content-Encoding and Content-Length are
        // removed, matching names case-insensitively.
        val headers = responseInfo.allHeaders.flattenHttpHeaders().also { headers ->
            if (headers.isCompressed()) {
                MapUtils.remove(headers, "Content-Encoding", true)
                MapUtils.remove(headers, "Content-Length", true)
            }
        }
        // responseInfo.url is the URL of the response that started, after any redirects Cronet
        // followed.
        return HTTPResponseImpl(
            this,
            URL(responseInfo.url),
            headers,
            responseInfo.httpStatusCode,
            responseInfo.httpStatusText,
            HTTPResponseBody.ByteStream(CronetInputStream(), createBodyScope())
        )
    }

    /**
     * The cause is ignored; closing is the same as cancelling.
     */
    override fun close(cause: String) {
        cancel()
    }

    /**
     * Uses the current `callback`, so it must run after openConnection assigns one. The caller's
     * Accept-Encoding is never forwarded, whatever its case, and a Cookie header from the handler
     * is added only when the caller supplied none. allowDirectExecutor lets Cronet invoke
     * callbacks on its own thread rather than posting to the executor.
     */
    @Throws(MalformedURLException::class, URISyntaxException::class)
    fun buildRequest(urlString: String, headers: Map<String, String>): UrlRequest {
        val requestBuilder = cronetEngine.newUrlRequestBuilder(urlString, callback, executor)
        requestBuilder.setHttpMethod(method)
        headers.forEach { (key, value) ->
            if (!"Accept-Encoding".equals(key, ignoreCase = true)) {
                requestBuilder.addHeader(key, value)
            }
        }
        if (!MapUtils.containsKey(headers, "Cookie", true)) {
            // URL-to-URI conversion can throw URISyntaxException; a null or empty cookie string
            // adds no header.
            CookieUtils.getCookieHeader(cookieHandler, URL(urlString).toURI(), headers.unflattenHttpHeaders())?.let { cookieHeader ->
                if (cookieHeader.isNotEmpty()) {
                    requestBuilder.addHeader("Cookie", cookieHeader)
                }
            }
        }
        body?.let { requestBuilder.setUploadDataProvider(UploadDataProviders.create(it), executor) }
        requestBuilder.allowDirectExecutor()
        return requestBuilder.build()
    }

    /**
     * The callback is closed first so callbacks arriving while the request is torn down return
     * early. The buffer limit is set to 0 so leftover bytes are not handed out.
     */
    override fun cancel() {
        callback?.close()
        callback = null
        urlRequest?.cancel()
        urlRequest = null
        readBuffer?.limit(0)
        responseInfo = null
        exception = null
        finished = false
    }

    /**
     * Pulls the body one buffer at a time, blocking the calling thread on `operation` whenever the
     * buffer is empty.
     */
    inner class CronetInputStream : InputStream() {

        private val singleByteArray = ByteArray(1)

        @Throws(IOException::class)
        override fun close() {
            this@CronetHTTPRequest.close()
        }

        @Throws(IOException::class)
        override fun read(): Int {
            return if (read(singleByteArray) != -1) {
                // Masks to 0..255 so a byte of -1 returns 255 and cannot be mistaken for end of
                // stream.
                singleByteArray[0].toInt() and 0xFF
            } else {
                -1
            }
        }

        @Throws(IOException::class)
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A zero-length read returns at once without asking Cronet for data.
            if (len == 0) {
                return 0
            }
            val buffer = readBuffer ?: ByteBuffer.allocateDirect(READ_BUFFER_SIZE).also {
                // A limit of 0 makes the new buffer look empty, so the first read fetches from
                // Cronet.
                it.limit(0)
                readBuffer = it
            }
            if (!buffer.hasRemaining()) {
                // We've read all of the data from the current buffer. Read more.
                operation.close()
                buffer.clear()
                // `operation` is closed before this call because with allowDirectExecutor the
                // callback may open it before block() runs; closing afterwards could erase that
                // signal and hang until the timeout.
                checkNotNull(urlRequest).read(buffer)
                try {
                    // Wait until the callback reports the read result.
                    if (!operation.block(readTimeout.toLong())) {
                        throw SocketTimeoutException("Timed out while reading response")
                    }
                } catch (e: InterruptedException) {
                    // The buffer is dropped so a later read allocates a fresh one instead of
                    // reusing one Cronet may still be filling; the interrupt flag is restored for
                    // the caller.
                    if (buffer === readBuffer) readBuffer = null
                    Thread.currentThread().interrupt()
                    exception = InterruptedIOException()
                } catch (e: SocketTimeoutException) {
                    if (buffer === readBuffer) readBuffer = null
                    exception = e
                }
                exception?.let { throw it }
                if (finished) {
                    // The UrlRequest has finished and we've consumed all of its data.
                    return -1
                } else {
                    // Flip the byte buffer to consume the data that was just read.
                    buffer.flip()
                    // Check we actually read something.
                    check(buffer.hasRemaining())
                }
            }
            // Copies at most len bytes: with 100 buffered and len 30, 30 are returned and 70 stay
            // for the next call without waking Cronet.
            val bytesRead = buffer.remaining().coerceAtMost(len)
            buffer[b, off, bytesRead]
            return bytesRead
        }
    }

    /**
     * Every handler that runs after close() returns without touching shared state; the others
     * record their result and then open `operation` to wake the waiting thread.
     */
    inner class CronetCallback : UrlRequest.Callback() {

        /**
         * Set by cancel() on the caller's thread and read on Cronet callback threads.
         */
        @Volatile
        private var closed = false

        /**
         * Counts followed and reissued redirects alike, since reissued requests share this
         * callback; with MAX_REDIRECTS 20, the 21st redirect fails.
         */
        private var numberOfRedirections = 0

        fun close() {
            closed = true
        }

        override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
            if (closed) {
                return
            }
            if (numberOfRedirections >= MAX_REDIRECTS) {
                // Stored before opening so the waiter finds the error rather than a missing
                // responseInfo.
                exception = IOException("Too many redirects")
                operation.open()
                return
            }
            val statusCode = info.httpStatusCode

            if (LoggerImpl.isTagEnabled(TAG)) {
                val message = "Received status code [$statusCode], with redirection URL to [$newLocationUrl]"
                Log.v(TAG, message)
                LoggerImpl.dispatchLog(Log.VERBOSE, TAG, message)
            }

            numberOfRedirections++
            val requestUri = URL(info.url).toURI()
            val responseHeaders = info.allHeaders
            // The redirect response's cookies are stored against the URL that sent them.
            CookieUtils.storeCookiesFromHeaders(cookieHandler, requestUri, responseHeaders)
            // The cookies are those stored for the new location, not for the URL that redirected.
            val cookiesHeader = CookieUtils.getCookieHeader(cookieHandler, URL(newLocationUrl).toURI(), headers.unflattenHttpHeaders())

            // For POST, or when the new location has cookies, Cronet's redirect is not followed:
            // the old request is cancelled and a new one is built to the new URL with the same
            // method, headers and body, replacing any Cookie header.
            if (method == "POST" || !cookiesHeader.isNullOrEmpty()) {
                val newRequest: UrlRequest
                try {
                    val requestHeadersFlat = headers.toMutableMap()
                    if (!cookiesHeader.isNullOrEmpty()) {
                        MapUtils.remove(requestHeadersFlat, "Cookie", true)
                        requestHeadersFlat["Cookie"] = cookiesHeader
                    }
                    urlRequest?.cancel()
                    newRequest = buildRequest(newLocationUrl, requestHeadersFlat)
                    urlRequest = newRequest
                } catch (e: IOException) {
                    // Remember why the new request could not be built.
                    exception = e
                    operation.open()
                    return
                }
                newRequest.start()
            } else {
                // Follow this redirect.
                request.followRedirect()
            }
        }

        override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
            if (closed) {
                return
            }
            val uri = URL(info.url).toURI()
            val responseHeaders = info.allHeaders
            CookieUtils.storeCookiesFromHeaders(cookieHandler, uri, responseHeaders)
            // responseInfo is set before opening so openConnection sees it when it wakes.
            responseInfo = info
            operation.open()
        }

        override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
            if (closed) {
                return
            }
            // Cronet has written into readBuffer; the reader flips it after waking.
            operation.open()
        }

        override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
            if (closed) {
                return
            }
            // finished is set before operation.open() so the reader returns -1 instead of flipping an
            // empty buffer.
            finished = true
            operation.open()
        }

        override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
            if (closed) {
                return
            }
            // A hostname that cannot be resolved becomes UnknownHostException; any other
            // CronetException, itself an IOException, is stored unchanged.
            exception = if (error is NetworkException && error.errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED) {
                UnknownHostException()
            } else {
                error
            }
            operation.open()
        }

        override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
            // Unused.
        }
    }

    companion object {
        @JvmStatic
        fun defaultCookieHandler(): CookieHandler {
            // Falls back to a fresh in-memory CookieManager, which, being created per request,
            // keeps cookies only for that request's redirects.
            return CookieHandler.getDefault() ?: CookieManager()
        }

        private const val TAG = "THEO_HTTP"
        private const val MAX_REDIRECTS = 20
        private const val READ_BUFFER_SIZE = 65536
    }
}
