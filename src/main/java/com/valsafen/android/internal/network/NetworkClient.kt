/*
 * Every request snapshots the interceptor list and picks its engine from the configuration in
 * force when it is created. A later change to the configuration or the interceptors only reaches
 * requests made after it. The HttpURLConnection client is built at most once and reused, while the
 * HttpEngine client comes from that engine's shared instance for the context. Both timeouts always
 * start at the same fixed values, and interceptors may change them through the request.
 */
package com.valsafen.android.internal.network

import android.content.Context
import android.os.Build
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.internal.network.http.HTTPClient
import com.valsafen.android.internal.network.http.HttpRequest
import com.valsafen.android.internal.network.httpengine.HttpEngineClient
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClientFactory
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands out the player's HTTP requests: each goes through the engine the configuration names
 * (HttpEngine from API 34 when useHttpEngine is set, HttpURLConnection otherwise) and through the
 * registered interceptors.
 */
class NetworkClient(
    private val context: Context,
    var configuration: NetworkConfiguration? = null
) {

    /**
     * Registration may happen while a request copies the list; the copy-on-write list gives that
     * copy a consistent snapshot. The same interceptor added twice runs twice.
     */
    private val interceptors = CopyOnWriteArrayList<HTTPInterceptor>()

    /**
     * Only built when the first request falls back to HttpURLConnection.
     */
    private val urlConnectionClient: HTTPClient by lazy { UrlConnectionClientFactory.create() }

    fun addHTTPInterceptor(interceptor: HTTPInterceptor) {
        interceptors.add(interceptor)
    }

    /**
     * Removes one registration; removing an interceptor that is not registered changes nothing.
     */
    fun removeHTTPInterceptor(interceptor: HTTPInterceptor) {
        interceptors.remove(interceptor)
    }

    fun createInterceptableRequest(
        method: String,
        url: URL,
        headers: Map<String, String>,
        body: ByteArray? = null,
        type: RequestType = RequestType.UNKNOWN,
        subType: RequestSubType = RequestSubType.UNKNOWN,
        mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
        responseType: ResponseType = ResponseType.UNKNOWN
    ): HttpRequest {
        // The request keeps the interceptors registered now, whatever is added while it runs.
        return client().request(
            method, url, headers, body,
            type, subType, mediaType, responseType,
            CONNECT_TIMEOUT, READ_TIMEOUT,
            interceptors.toList()
        )
    }

    private fun client(): HTTPClient {
        // Both conditions must hold: with useHttpEngine set below API 34, requests still go
        // through HttpURLConnection.
        return if (configuration?.useHttpEngine == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            HttpEngineClient.getSharedInstance(context)
        } else {
            urlConnectionClient
        }
    }

    private companion object {
        /**
         * In milliseconds, the unit of HttpURLConnection timeouts, so 30 000 is 30 seconds for the
         * connect and read timeouts alike.
         */
        const val CONNECT_TIMEOUT = 30_000
        const val READ_TIMEOUT = 30_000
    }
}
