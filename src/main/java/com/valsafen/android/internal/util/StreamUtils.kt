package com.valsafen.android.internal.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.CoroutineContext

/**
 * Reads the stream in chunks of at most bufferSize bytes on the dispatcher of the given context
 * (its Job is left out, as flowOn requires), and closes it when the flow ends.
 */
fun InputStream.toByteFlow(bufferSize: Int, context: CoroutineContext): Flow<ByteArray> = flow {
    use { stream ->
        val buffer = ByteArray(bufferSize)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) {
                break
            }
            if (read > 0) {
                emit(buffer.copyOf(read))
            }
        }
    }
}.flowOn(context.minusKey(Job))

suspend fun Flow<ByteArray>.toByteArray(): ByteArray {
    val output = ByteArrayOutputStream()
    collect { output.write(it) }
    return output.toByteArray()
}

/**
 * Collects the flow in scope and reads its chunks as a blocking stream. An error of the flow is
 * thrown from read as an IOException; closing the stream stops the collection.
 */
fun Flow<ByteArray>.toInputStream(
    bufferSize: Int,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
): InputStream {
    val upstream = this
    val chunks = Channel<ByteArray>(maxOf(1, bufferSize / 8192))
    val job = scope.launch {
        try {
            upstream.collect { chunks.send(it) }
            chunks.close()
        } catch (e: Throwable) {
            chunks.close(e)
        }
    }
    return ChannelInputStream(chunks, job)
}

private class ChannelInputStream(
    private val chunks: Channel<ByteArray>,
    private val job: Job
) : InputStream() {

    private var current: ByteArray = ByteArray(0)
    private var position = 0
    private var ended = false

    /**
     * Returns false at the end of the flow.
     */
    private fun fill(): Boolean {
        while (position >= current.size) {
            if (ended) {
                return false
            }
            val result = runBlocking { chunks.receiveCatching() }
            val chunk = result.getOrNull()
            if (chunk == null) {
                ended = true
                result.exceptionOrNull()?.let {
                    throw it as? IOException ?: IOException(it)
                }
                return false
            }
            current = chunk
            position = 0
        }
        return true
    }

    override fun read(): Int {
        if (!fill()) {
            return -1
        }
        return current[position++].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) {
            return 0
        }
        if (!fill()) {
            return -1
        }
        val count = minOf(len, current.size - position)
        System.arraycopy(current, position, b, off, count)
        position += count
        return count
    }

    override fun available(): Int = current.size - position

    override fun close() {
        ended = true
        job.cancel()
        chunks.cancel()
    }
}
