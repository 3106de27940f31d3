/*
 * Adapts a SampleQueue to the SampleStream interface, forwarding readiness, errors, skips and
 * reads to the queue while always treating loading as unfinished.
 */
package com.valsafen.android.internal.hesp

import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder

class SampleQueueStream internal constructor(private val sampleQueue: SampleQueue) : SampleStream {
    override fun isReady(): Boolean {
        return sampleQueue.isReady(false)
    }

    override fun maybeThrowError() {
        sampleQueue.maybeThrowError()
    }

    override fun skipData(positionUs: Long): Int {
        // With allowEndOfQueue false, the count covers only samples up to positionUs and does not
        // jump to the queue's end.
        val skipCount = sampleQueue.getSkipCount(positionUs, false)
        sampleQueue.skip(skipCount)
        return skipCount
    }

    override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int {
        // Passing false for loadingFinished means an empty queue reports nothing read rather than
        // end of stream.
        return sampleQueue.read(formatHolder, buffer, readFlags, false)
    }
}
