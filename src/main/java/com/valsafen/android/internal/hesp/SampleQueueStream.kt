package com.valsafen.android.internal.hesp

import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream
import h0.f_2
import i0.M_2

class SampleQueueStream internal constructor(private val sampleQueue: SampleQueue) : SampleStream {
    override fun isReady(): Boolean {
        // false means loading is treated as unfinished, so readiness depends on buffered samples.
        return sampleQueue.isReady(false)
    }

    override fun maybeThrowError() {
        sampleQueue.t()
    }

    override fun skipData(positionUs: Long): Int {
        // false keeps the count from running past the end of the queued samples.
        val skipCount = sampleQueue.getSkipCount(positionUs, false)
        sampleQueue.B(skipCount)
        return skipCount
    }

    override fun readData(formatHolder: M_2, buffer: f_2, readFlags: Int): Int {
        // The final false tells the queue that loading has not finished.
        return sampleQueue.read(formatHolder, buffer, readFlags, false)
    }
}
