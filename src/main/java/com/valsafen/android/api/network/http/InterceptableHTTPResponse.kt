package com.valsafen.android.api.network.http

import java.net.URL

/**
 * A response that an [HTTPInterceptor] may change before the player reads it.
 */
interface InterceptableHTTPResponse : HTTPResponse {
    override var url: URL
    override var headers: Map<String, String>
    override var status: Int
    override var statusText: String?

    /** Transforms the whole body at once. */
    fun onBody(bodyInterceptor: BodyInterceptor)

    /** Transforms the body chunk by chunk, as it arrives. */
    fun onChunk(chunkInterceptor: ChunkInterceptor)
}
