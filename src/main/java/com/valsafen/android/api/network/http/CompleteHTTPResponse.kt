package com.valsafen.android.api.network.http

import java.net.URL

/**
 * A response with its whole body, which a request interceptor hands to
 * [InterceptableHTTPRequest.respondWith] so that no request goes out.
 */
class CompleteHTTPResponse(
    override val request: HTTPRequest,
    override val url: URL,
    override val status: Int,
    override val statusText: String?,
    override val headers: Map<String, String>,
    val body: ByteArray
) : HTTPResponse
