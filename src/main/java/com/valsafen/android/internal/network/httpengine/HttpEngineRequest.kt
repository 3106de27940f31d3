/*
 * Runs one HTTP request on the platform HttpEngine and exposes the response body as a blocking
 * InputStream. Engine callbacks run on the executor and store their outcome in responseInfo,
 * exception or finished, then open the shared ConditionVariable operation. The caller blocks on
 * that condition and reads those fields afterwards, both when connecting and for each body read.
 * Redirects are followed up to a limit, and the request is rebuilt when cookies must be attached
 * or the method is POST. cancel clears this state and mutes the old callback so that late events
 * are ignored.
 */
package com.valsafen.android.internal.network.httpengine

import android.net.http.HttpEngine
import android.net.http.HttpException
import android.net.http.NetworkException
import android.net.http.UrlRequest
import android.net.http.UrlResponseInfo
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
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
import com.valsafen.android.internal.util.containsKey
import com.valsafen.android.internal.util.remove
import androidx.media3.common.util.ConditionVariable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import compat.EngineHelpers
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.concurrent.Executor

@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class HttpEngineRequest(
  private val httpEngine: HttpEngine,
  dispatcher: CoroutineDispatcher,
  method: String, url: URL, headers: Map<String, String>,
  body: ByteArray? = null,
  type: RequestType = RequestType.UNKNOWN,
  subType: RequestSubType = RequestSubType.UNKNOWN,
  mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
  responseType: ResponseType = ResponseType.UNKNOWN,
  connectTimeout: Int = 30_000,
  readTimeout: Int = 30_000,
  interceptors: List<HTTPInterceptor> = emptyList(),
) : HttpRequest(method, url, headers, body, type, subType, mediaType, responseType, connectTimeout, readTimeout, interceptors, dispatcher), HTTPRequest, AutoCloseable {

  /**
   * Engine callbacks and upload reads run on the dispatcher's threads: an executor-backed
   * dispatcher hands over its own executor, and any other dispatcher is wrapped.
   */
  private val executor: Executor = if (dispatcher is ExecutorCoroutineDispatcher) {
    dispatcher.executor
  } else {
    dispatcher.asExecutor()
  }

  /**
   * Resolved per request on first use; when no default handler is set, a new CookieManager keeps
   * cookies only for this request's redirects.
   */
  private val cookieHandler by lazy { defaultCookieHandler() }
  private var urlRequest: UrlRequest? = null
  private var responseInfo: UrlResponseInfo? = null
  private var exception: IOException? = null

  /**
   * Set only by onSucceeded; the body stream reports end of data from it.
   */
  private var finished: Boolean = false
  private var readBuffer: ByteBuffer? = null

  private var callback: RequestCallback? = null

  /**
   * Starts closed. Callbacks open it, and the body stream closes it again before each engine read.
   */
  internal val operation = ConditionVariable()

  override suspend fun openConnection(): HTTPResponseImpl {
    callback = RequestCallback()
    val urlWithoutEncoding = url.toString()
    urlRequest = createUrlRequest(urlWithoutEncoding, headers)
    urlRequest?.start()

    // wait for the first callback of the request, a stored failure takes precedence
    try {
      // The wait is connectTimeout plus 5 ms (30000 gives 30005). runInterruptible lets coroutine
      // cancellation interrupt the blocked thread, and a timeout returns null.
      withTimeoutOrNull(connectTimeout + 5L) {
        runInterruptible {
          operation.block()
        }
      } ?: throw SocketTimeoutException("Timed out while connecting")
    } catch (e: Throwable) {
      throw exception ?: e
    }
    // A callback can wake the waiter with an error instead of a response, as with the redirect
    // limit or onFailed.
    exception?.let {
      throw it
    }

    // With no stored exception, the wake is expected to come from onResponseStarted, which sets
    // responseInfo.
    val response = checkNotNull(responseInfo)
    val responseHeadersMap = response.headers.asMap.flattenHttpHeaders()
    // When the headers report a compressed body, both headers are removed case-insensitively, so
    // they do not describe the stream handed to the caller.
    if (responseHeadersMap.isCompressed()) {
      responseHeadersMap.remove("Content-Encoding", true)
      responseHeadersMap.remove("Content-Length", true)
    }

    // The response URL is the one the engine reports, which is the final location after followed
    // redirects.
    return HTTPResponseImpl(
      this,
      URL(response.url),
      responseHeadersMap,
      response.httpStatusCode,
      response.httpStatusText,
      HTTPResponseBody.ByteStream(ResponseInputStream(), createBodyScope())
    )
  }

  /**
   * The cause is ignored; closing always cancels.
   */
  override fun close(cause: String) {
    cancel()
  }

  private fun createUrlRequest(
    urlWithoutEncoding: String,
    headers: Map<String, String>
  ): UrlRequest {

    // The callback must already exist; openConnection sets it, and rebuilt redirect requests reuse
    // the same instance.
    val callback = checkNotNull(callback)

    val urlRequestBuilder = httpEngine.newUrlRequestBuilder(urlWithoutEncoding, executor, callback).apply {

      EngineHelpers.setMethod(this, method)

      headers.forEach { (key, value) -> if (!key.equals("Accept-Encoding", ignoreCase = true)) { // 'Accept-Encoding' is not forwarded
        EngineHelpers.addHeader(this, key, value)
      } }

      // A stored cookie is added only when the caller sent no Cookie header (checked
      // case-insensitively), and a null or empty result adds nothing.
      if (headers.containsKey("Cookie", true).not()) {
        val cookieHeader = CookieUtils.getCookieHeader(cookieHandler, URL(urlWithoutEncoding).toURI(), headers.unflattenHttpHeaders())
        if (!cookieHeader.isNullOrEmpty()) {
          EngineHelpers.addCookie(this, cookieHeader)
        }
      }
    }

    // Each build gets a fresh provider, so a request rebuilt for a redirect uploads the body from
    // its start.
    body?.let {
      val bodyUploadProvider = ByteArrayUploadProvider(it)
      EngineHelpers.setUploadProvider(urlRequestBuilder, bodyUploadProvider, executor)

    }
    EngineHelpers.finish(urlRequestBuilder)
    return urlRequestBuilder.build()
  }

  /**
   * The callback is muted before the engine request is cancelled, so events that arrive afterwards
   * return early. Limit 0 marks the read buffer empty, so stale bytes are never served.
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

  private fun getOrCreateReadBuffer(): ByteBuffer {
    if (readBuffer == null) {
      // A 65536-byte direct buffer is allocated once and reused. Its limit is set to 0 so the
      // first read sees it empty and fetches data.
      readBuffer = ByteBuffer.allocateDirect(65536)
      readBuffer!!.limit(0)
    }
    return readBuffer!!
  }

  /**
   * Starts an engine read into the buffer and blocks up to readTimeout ms. On interrupt or timeout
   * the shared buffer is dropped, since the pending read may still fill it, and the next read
   * allocates a new one.
   */
  private fun readInternal(buffer: ByteBuffer) {
    checkNotNull(urlRequest).read(buffer)
    try {
      val conditionOpened = operation.block(readTimeout.toLong())
      if(!conditionOpened) {
        throw SocketTimeoutException("Timed out while reading response")
      }
    } catch (e: InterruptedException) {
      if (buffer === readBuffer) {
        readBuffer = null
      }
      // Restores the interrupt flag and reports the interrupt as an IOException, as InputStream
      // callers expect.
      Thread.currentThread().interrupt()
      exception = InterruptedIOException()
    } catch (e: SocketTimeoutException) {
      if (buffer === readBuffer) {
        readBuffer = null
      }
      exception = e
    }

    // Also raises a failure that onFailed stored while this thread waited.
    exception?.let { throw it }
  }

  private inner class RequestCallback : UrlRequest.Callback {
    /**
     * Counts across rebuilt requests, because those reuse this callback instance.
     */
    private var numberOfRedirections = 0

    /**
     * Volatile because cancel sets it on the caller's thread while the executor threads read it.
     */
    @Volatile
    private var closed = false

    fun close() {
      closed = true
    }

    // Redirection. This is called upon a 3XX response from the server.
    override fun onRedirectReceived(
      request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String
    ) {
      if (closed) return

      // With a limit of 20, redirects 1 to 20 proceed, and the 21st fails the request.
      if (numberOfRedirections >= MAX_NUMBER_OF_REDIRECTIONS) {
        exception = IOException("Too many redirects")
        operation.open()
        return
      }

      val statusCode = info.httpStatusCode
      if (LoggerImpl.isTagEnabled("THEO_HTTP")) {
        val message =
          "Received status code [$statusCode], with redirection URL to [$newLocationUrl]"
        Log.v("THEO_HTTP", message)
        LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_HTTP", message)
      }
      numberOfRedirections++

      val uri = URL(info.url).toURI()
      val responseHeadersMap = info.headers.asMap
      CookieUtils.storeCookiesFromHeaders(cookieHandler, uri, responseHeadersMap)
      // The cookies are those stored for the new location, not for the URL that redirected.
      val cookieHeader = CookieUtils.getCookieHeader(cookieHandler, URL(newLocationUrl).toURI(), headers.unflattenHttpHeaders())
      // Rebuilding keeps the method and the original body. For example, a POST redirected with no
      // cookies stays a POST with its body, while a GET with no cookies lets the engine follow the
      // redirect itself.
      val includeCookie = method == "POST" || !cookieHeader.isNullOrEmpty()

      if (includeCookie) {
        // The caller's headers are copied, and any Cookie header, whatever its case, is replaced
        // by the stored cookies for the new location.
        val modifiedHeadersMap = headers.toMutableMap()
        if(!cookieHeader.isNullOrEmpty()) {
          modifiedHeadersMap.remove("Cookie", true)
          modifiedHeadersMap["Cookie"] = cookieHeader
        }
        try {
          urlRequest?.cancel()
          urlRequest = createUrlRequest(newLocationUrl, modifiedHeadersMap)
        } catch (e: IOException) {
          // The failure ends the wait, as the old request is already cancelled.
          exception = e
          operation.open()
          return
        }
        urlRequest?.start()

      } else {
        request.followRedirect()
      }
    }

    /**
     * Cookies are saved and responseInfo is published before the condition opens, so
     * openConnection sees both once it wakes.
     */
    override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
      if (closed) return

      val uri = URL(info.url).toURI()
      val responseHeadersMap = info.headers.asMap
      CookieUtils.storeCookiesFromHeaders(cookieHandler, uri, responseHeadersMap)
      responseInfo = info
      operation.open()
    }

    override fun onReadCompleted(
      request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer
    ) {
      if (closed) return

      // The engine has advanced the buffer's position; the body stream flips it to expose the new
      // bytes.
      operation.open()
    }

    override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
      if (closed) return

      // Set before opening, so the reader returns end of stream instead of flipping an empty
      // buffer.
      finished = true
      operation.open()
    }

    override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: HttpException) {
      if (closed) return

      // An unresolved hostname becomes an UnknownHostException, and any other engine error is
      // stored as it is.
      exception = when {
        error is NetworkException && error.errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED -> UnknownHostException()
        else -> error
      }
      operation.open()
    }

    override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
    }
  }

  private inner class ResponseInputStream : InputStream() {
    private val singleByteArray = ByteArray(1)

    /**
     * Closing the body stream closes, and so cancels, the whole request.
     */
    override fun close() {
      this@HttpEngineRequest.close()
    }

    override fun read(): Int {
      return if (read(singleByteArray) == -1) {
        -1
      } else {
        // Masking keeps a byte of 0xFF as 255, so it cannot be confused with -1, the end-of-stream
        // value.
        singleByteArray[0].toInt() and 0xFF
      }
    }

    /**
     * Serves bytes already in the buffer and fetches only when it is empty. For example, with 1000
     * bytes fetched and 400 requested each time, calls return 400, 400 and 200, and the fourth
     * call fetches again.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      if (length == 0) return 0

      val readBuffer = getOrCreateReadBuffer()
      if (!readBuffer.hasRemaining()) {
        // Closed before the read starts, so an earlier open cannot let the wait return at once.
        operation.close()
        readBuffer.clear()
        readInternal(readBuffer)
        if (finished) {
          return -1
        }

        readBuffer.flip()
        // After a completed read that did not finish the body, the flipped buffer must hold data.
        check(readBuffer.hasRemaining())
      }

      val readLength = readBuffer.remaining().coerceAtMost(length)
      readBuffer[buffer, offset, readLength]

      return readLength
    }
  }

  companion object {
    private const val MAX_NUMBER_OF_REDIRECTIONS = 20

    /**
     * Exposed as a static method for Java callers; it prefers the process-wide default handler.
     */
    @JvmStatic
    fun defaultCookieHandler(): CookieHandler {
      return CookieHandler.getDefault() ?: CookieManager()
    }
  }
}
