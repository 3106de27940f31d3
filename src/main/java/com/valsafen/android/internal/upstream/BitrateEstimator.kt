/*
 * Keeps a sliding window of up to 30 throughput samples. Once at least three exist, it sets
 * estimate to a weighted median of their bitrates.
 */
package com.valsafen.android.internal.upstream

import java.util.Comparator
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds

internal class BitrateEstimator {

    private class BitrateSampleComparator : Comparator<BitrateSample> {
        override fun compare(firstSample: BitrateSample, secondSample: BitrateSample): Int {
            return firstSample.bitRate.compareTo(secondSample.bitRate)
        }
    }

    var estimate: Long = 0
        private set
    private val samples = mutableListOf<BitrateSample>()
    private var sum: Int = 0

    fun addEstimate(sizeBytes: Int, fetchTimeMicro: Duration) {
        // A zero fetch time is dropped, which avoids dividing by zero.
        if (fetchTimeMicro == 0L.microseconds) return

        // The result is in bits per second: 125,000 bytes in 1,000,000 µs gives 8,000,000 ×
        // 125,000 / 1,000,000 = 1,000,000.
        val bitRateEstimate = 8_000_000L * sizeBytes / fetchTimeMicro.inWholeMicroseconds

        val newSample = BitrateSample(bitRateEstimate, sizeBytes)
        samples.add(newSample)
        // sum holds the total weight of the samples in the window, so it must change with each add
        // and each removal.
        sum += newSample.weight

        if (samples.size > 0x1e) { // Max 30
            val oldSample = samples.removeAt(0)
            sum -= oldSample.weight
        }

        if (samples.size < 3) return // Minimum 3

        // Find out the median with a small tweak. Whereby we weigh larger samples higher than smaller ones.
        val targetNumerator = 0.5
        var numerator = 0.0

        // The loop walks in ascending bitrate, adding each sample's share of the total weight. It
        // stops at the first sample whose running share reaches one half.
        for (sample in samples.sortedWith(BitrateSampleComparator())) {
            numerator += sample.weight.toDouble() / sum
            estimate = sample.bitRate
            if (numerator >= targetNumerator) {
                break
            }
        }
    }

    /**
     * Clears the window and the weight total as well, so the next estimate needs three new
     * samples.
     */
    fun reset() {
        estimate = 0
        sum = 0
        samples.clear()
    }
}
