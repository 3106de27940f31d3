/*
 * Wraps an HTTP response body held either as an InputStream or as a Flow of byte chunks, and
 * converts it on demand into a chunk flow, a whole byte array or an input stream. Each subclass
 * keeps the coroutine scope it was built with, which uses the IO dispatcher by default, and the
 * conversions that need background work run in it. The body comes from a single underlying source,
 * so reading it through one conversion uses up what the others would read.
 */
package com.valsafen.android.internal.network.http

import com.valsafen.android.internal.util.toByteArray
import com.valsafen.android.internal.util.toByteFlow
import com.valsafen.android.internal.util.toInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.Dispatchers
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream

internal sealed class HTTPResponseBody(val scope: CoroutineScope) {
    abstract fun toFlow(bufferSize: Int): Flow<ByteArray>
    abstract suspend fun toByteArray(): ByteArray
    @Throws(IOException::class)
    abstract fun toInputStream(bufferSize: Int): InputStream

    class ByteStream(
        private val inputStream: InputStream,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ): HTTPResponseBody(scope) {

        override fun toFlow(bufferSize: Int): Flow<ByteArray> {
            return inputStream.toByteFlow(bufferSize, scope.coroutineContext)
        }
        override suspend fun toByteArray(): ByteArray {
            // The blocking read runs in the scope's context and is awaited here; use closes the
            // stream when reading ends, even if reading throws.
            return scope.async {
                inputStream.use {
                    it.readBytes()
                }
            }.await()
        }
        override fun toInputStream(bufferSize: Int): InputStream {
            // An already buffered stream is returned as it is, so bufferSize only takes effect
            // when a new BufferedInputStream is made.
            return if (inputStream is BufferedInputStream) {
                inputStream
            } else {
                BufferedInputStream(inputStream, bufferSize)
            }
        }


    }

    class ByteFlow(
        private val flow: Flow<ByteArray>,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ): HTTPResponseBody(scope) {

        override fun toFlow(bufferSize: Int): Flow<ByteArray> {
            // Chunk sizes are whatever the wrapped flow emits; bufferSize plays no part here.
            return flow
        }

        override suspend fun toByteArray(): ByteArray {
            return scope.async {
                flow.toByteArray()
            }.await()
        }

        @Throws(IOException::class)
        override fun toInputStream(bufferSize: Int): InputStream {
            // The flow is bridged to a stream with the help of this body's scope, so the stream
            // depends on that scope staying active.
            return flow.toInputStream(bufferSize, scope)
        }
    }
}
