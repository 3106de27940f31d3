/*
 * Mutable view of a received response handed to a response interceptor, which may change the URL,
 * headers, status and status text, and may register body or chunk transforms. Registering a
 * transform does not run it: each one lazily wraps the current body flow, building a chain that
 * starts from the original body. finish locks the object and builds an HTTPResponseImpl. If a
 * transform was added, the chained flow is wrapped in a ByteFlow that shares the original body's
 * scope; otherwise the original body is passed on untouched. After finish, every setter, onBody,
 * onChunk and a second finish throw IllegalStateException.
 */
package com.valsafen.android.internal.network.http

import com.valsafen.android.api.network.http.BodyInterceptor
import com.valsafen.android.api.network.http.ChunkInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.InterceptableHTTPResponse
import com.valsafen.android.internal.util.toByteArray
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import java.net.URL

internal class InterceptableHTTPResponseImpl(
    override val request: HTTPRequest,
    url: URL,
    headers: Map<String, String>,
    status: Int,
    statusText: String?,
    private val body: HTTPResponseBody
) : InterceptableHTTPResponse {

    private var locked: Boolean = false
    /**
     * Null until the first onBody or onChunk call; after that it holds the outermost transform of
     * the chain.
     */
    private var bodyFlow: Flow<ByteArray>? = null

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

    override var status: Int = status
        set(value) {
            ensureUnlocked()
            field = value
        }

    override var statusText: String? = statusText
        set(value) {
            ensureUnlocked()
            field = value
        }

    internal fun ensureUnlocked() {
        if (locked) {
            throw IllegalStateException("Cannot modify response after response interceptor has returned")
        }
    }

    internal fun finish(): HTTPResponseImpl {
        if (locked) {
            throw IllegalStateException("Response has already been consumed")
        }
        locked = true
        return HTTPResponseImpl(
           request, url, headers, status, statusText,
            bodyFlow?.let {
                HTTPResponseBody.ByteFlow(it, body.scope)
            } ?: body
        )
    }

    override fun onBody(bodyInterceptor: BodyInterceptor) {
        ensureUnlocked()
        // The first transform starts from the original body read with BUFFER_SIZE; each later one
        // wraps the previous transform.
        val upstream = bodyFlow ?: body.toFlow(BUFFER_SIZE).also {
            bodyFlow = it
        }
        // The whole upstream is gathered into one array and handed to the interceptor, and the
        // result is emitted as a single chunk. For example, after onChunk then onBody, the body
        // interceptor sees the joined output of the chunk interceptor.
        bodyFlow = flow {
            emit(bodyInterceptor.onBody(upstream.toByteArray()))
        }
    }

    override fun onChunk(chunkInterceptor: ChunkInterceptor) {
        ensureUnlocked()
        val upstream = bodyFlow ?: body.toFlow(BUFFER_SIZE).also {
            bodyFlow = it
        }
        // Unlike onBody, chunks are transformed one by one as they pass, without gathering the
        // whole body in memory.
        bodyFlow = ChunkFlow(upstream, chunkInterceptor)
    }

    /**
     * Forwards each upstream chunk through the interceptor to the downstream collector in order,
     * with exactly one output chunk for each input chunk; nothing runs until the flow is
     * collected.
     */
    private class ChunkFlow(
        private val upstream: Flow<ByteArray>,
        private val chunkInterceptor: ChunkInterceptor
    ) : Flow<ByteArray> {
        override suspend fun collect(collector: FlowCollector<ByteArray>) {
            upstream.collect(ChunkFlowCollector(collector, chunkInterceptor))
        }

        private class ChunkFlowCollector(
            private val downstream: FlowCollector<ByteArray>,
            private val chunkInterceptor: ChunkInterceptor
        ) : FlowCollector<ByteArray> {
            override suspend fun emit(value: ByteArray) {
                // This runs in the collecting coroutine, so an exception from the interceptor ends
                // the collection.
                val intercepted = chunkInterceptor.onChunk(value)
                downstream.emit(intercepted)
            }
        }
    }
}
