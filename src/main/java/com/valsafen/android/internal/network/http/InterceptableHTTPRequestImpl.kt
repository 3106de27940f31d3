/*
 * Mutable view of an outgoing request handed to a request interceptor, which may change the
 * method, URL, headers, body and timeouts, or supply a ready response through respondWith. Every
 * setter and respondWith checks a lock flag first. finish sets that flag and passes the final
 * values, including any supplied response, to HttpRequest.update. After finish, any further change
 * or a second finish throws IllegalStateException. The type fields are fixed at construction, and
 * both timeouts default to 30000.
 */
package com.valsafen.android.internal.network.http

import com.valsafen.android.api.network.http.CompleteHTTPResponse
import com.valsafen.android.api.network.http.InterceptableHTTPRequest
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import java.net.URL

internal class InterceptableHTTPRequestImpl(
    method: String,
    url: URL,
    headers: Map<String, String>,
    body: ByteArray? = null,
    override val type: RequestType = RequestType.UNKNOWN,
    override val subType: RequestSubType = RequestSubType.UNKNOWN,
    override val mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
    override val responseType: ResponseType = ResponseType.UNKNOWN,
    connectTimeout: Int = 30000,
    readTimeout: Int = 30000
) : InterceptableHTTPRequest {

    /**
     * Set only by finish and never cleared, so once locked the request stays locked.
     */
    private var locked: Boolean = false

    override var method: String = method
        set(value) {
            ensureUnlocked()
            field = value
        }

    override var url: URL = url
        set(value) {
            ensureUnlocked()
            field = value
        }

    override var headers: Map<String, String> = headers
        set(value) {
            ensureUnlocked()
            field = value
        }

    override var body: ByteArray? = body
        set(value) {
            ensureUnlocked()
            field = value
        }

    /**
     * Stays null unless respondWith is called, and is passed to update as it is.
     */
    private var response: CompleteHTTPResponse? = null

    /**
     * A later call replaces an earlier response, so only the last one reaches finish.
     */
    override fun respondWith(response: CompleteHTTPResponse) {
        ensureUnlocked()
        this.response = response
    }

    override var connectTimeout: Int = connectTimeout
        set(value) {
            ensureUnlocked()
            field = value
        }

    override var readTimeout: Int = readTimeout
        set(value) {
            ensureUnlocked()
            field = value
        }

    internal fun ensureUnlocked() {
        if (locked) {
            throw IllegalStateException("Cannot modify request after request interceptor has returned")
        }
    }

    /**
     * The flag is set before update is called, so the values handed over are final and any later
     * call fails at this check.
     */
    internal fun finish(request: HttpRequest) {
        if (locked) {
            throw IllegalStateException("Request has already been consumed")
        }
        locked = true
        request.update(method, url, headers, body, response, connectTimeout, readTimeout)
    }
}
