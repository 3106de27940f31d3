package com.valsafen.android.api.network.http

import java.net.URL

/**
 * An HTTP request made by the player.
 */
interface HTTPRequest {
    val method: String
    val url: URL
    val headers: Map<String, String>
    val body: ByteArray?
    val type: RequestType
    val subType: RequestSubType
    val mediaType: RequestMediaType
    val responseType: ResponseType
    /** In milliseconds. */
    val connectTimeout: Int
    /** In milliseconds. */
    val readTimeout: Int
}
