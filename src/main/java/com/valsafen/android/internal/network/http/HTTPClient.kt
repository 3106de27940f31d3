/*
 * Implementations only build the request from the given values; open() on the returned HttpRequest
 * runs the interceptors and the connection. Provider gives the engine for a context.
 */
package com.valsafen.android.internal.network.http

import android.content.Context
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import java.net.URL

/**
 * An HTTP engine: it makes the requests that NetworkClient hands out.
 */
interface HTTPClient {

    /**
     * NetworkClient passes its fixed timeouts and a copy of its interceptors taken when the call
     * is made.
     */
    fun request(
        method: String, url: URL, headers: Map<String, String>,
        body: ByteArray?,
        type: RequestType, subType: RequestSubType, mediaType: RequestMediaType, responseType: ResponseType,
        connectTimeout: Int, readTimeout: Int,
        interceptors: List<HTTPInterceptor>
    ): HttpRequest

    interface Provider {
        fun getSharedInstance(context: Context): HTTPClient
    }
}
