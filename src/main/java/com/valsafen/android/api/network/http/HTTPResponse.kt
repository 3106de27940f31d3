package com.valsafen.android.api.network.http

import java.net.URL

/**
 * The status line and headers of a response to an [HTTPRequest].
 */
interface HTTPResponse {
    val request: HTTPRequest
    /** The URL the response came from, after redirects. */
    val url: URL
    val headers: Map<String, String>
    val status: Int
    val statusText: String?
}
