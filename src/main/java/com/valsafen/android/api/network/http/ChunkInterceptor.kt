/*
 * Rewrites each arriving chunk of a response body and may suspend.
 */
package com.valsafen.android.api.network.http

interface ChunkInterceptor {
    suspend fun onChunk(chunk: ByteArray): ByteArray
}
