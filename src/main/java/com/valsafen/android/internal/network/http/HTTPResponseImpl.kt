/*
 * Holds a finished HTTP response whose body can be taken out exactly once: as a byte array, as a
 * chunk flow, as an input stream, or by moving it into an interceptable copy. Each accessor
 * detaches the body field before converting it, so a second call to any of them throws
 * IllegalStateException. toInterceptable also copies the headers into a new mutable map, so an
 * interceptor's header edits do not reach this instance.
 */
package com.valsafen.android.internal.network.http

import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.HTTPResponse
import kotlinx.coroutines.flow.Flow
import java.io.IOException
import java.io.InputStream
import java.net.URL

internal class HTTPResponseImpl(
    override val request: HTTPRequest,
    override val url: URL,
    override val headers: Map<String, String>,
    override val status: Int,
    override val statusText: String?,
    body: HTTPResponseBody
) : HTTPResponse {

    // The body can be taken only once; it is cleared when consumed.
    private var body: HTTPResponseBody? = body

    suspend fun getBody(): ByteArray {
        // The field is cleared before toByteArray runs, so if the conversion fails the body is
        // still gone and cannot be asked for again.
        return (body ?: throw IllegalStateException("Response body already consumed")).also {
            body = null
        }.toByteArray()
    }

    fun getBodyAsFlow(bufferSize: Int = BUFFER_SIZE): Flow<ByteArray> {
        return (body ?: throw IllegalStateException("Response body already consumed")).also {
            body = null
        }.toFlow(bufferSize)
    }

    @Throws(IOException::class)
    fun getBodyAsStream(bufferSize: Int = BUFFER_SIZE): InputStream {
        return (body ?: throw IllegalStateException("Response body already consumed")).also {
            body = null
        }.toInputStream(bufferSize)
    }

    fun toInterceptable(): InterceptableHTTPResponseImpl {
        return InterceptableHTTPResponseImpl(
            request,
            url,
            headers.toMutableMap(),
            status,
            statusText,
            (body ?: throw IllegalStateException("Response body already consumed")).also {
                body = null
            }
        )
    }
}
