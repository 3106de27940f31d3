package com.valsafen.android.internal.network.http

import com.valsafen.android.api.network.http.CompleteHTTPResponse
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import java.io.ByteArrayInputStream
import java.net.URL

/**
 * The request of every HTTP engine. open() hands it to the request interceptors, answers it with
 * the response one of them gave to respondWith or else opens the connection, and then hands the
 * response to the response interceptors.
 */
abstract class HttpRequest(
    method: String,
    url: URL,
    headers: Map<String, String>,
    body: ByteArray?,
    override val type: RequestType,
    override val subType: RequestSubType,
    override val mediaType: RequestMediaType,
    override val responseType: ResponseType,
    connectTimeout: Int,
    readTimeout: Int,
    private val interceptors: List<HTTPInterceptor>,
    protected val dispatcher: CoroutineDispatcher
) : HTTPRequest, AutoCloseable {

    final override var method: String = method
        private set
    final override var url: URL = url
        private set
    final override var headers: Map<String, String> = headers
        private set
    final override var body: ByteArray? = body
        private set
    final override var connectTimeout: Int = connectTimeout
        private set
    final override var readTimeout: Int = readTimeout
        private set

    private var response: CompleteHTTPResponse? = null

    internal abstract suspend fun openConnection(): HTTPResponseImpl

    abstract fun close(cause: String)

    abstract fun cancel()

    internal suspend fun open(): HTTPResponseImpl {
        val request = InterceptableHTTPRequestImpl(
            method, url, headers, body, type, subType, mediaType, responseType, connectTimeout, readTimeout
        )
        interceptors.forEach { it.onRequest(request) }
        request.finish(this)
        val response = response?.let {
            HTTPResponseImpl(
                this, it.url, it.headers, it.status, it.statusText,
                HTTPResponseBody.ByteStream(ByteArrayInputStream(it.body), createBodyScope())
            )
        } ?: openConnection()
        val interceptable = response.toInterceptable()
        interceptors.forEach { it.onResponse(interceptable) }
        return interceptable.finish()
    }

    internal fun update(
        method: String, url: URL, headers: Map<String, String>, body: ByteArray?,
        response: CompleteHTTPResponse?, connectTimeout: Int, readTimeout: Int
    ) {
        this.method = method
        this.url = url
        this.headers = headers
        this.body = body
        this.response = response
        this.connectTimeout = connectTimeout
        this.readTimeout = readTimeout
    }

    /**
     * The scope a response body is read in. Each engine's body stream closes the request when it
     * is closed, and reading the whole body closes it.
     */
    fun createBodyScope(): CoroutineScope = CoroutineScope(dispatcher)

    override fun close() {
        close("Request closed")
    }
}
