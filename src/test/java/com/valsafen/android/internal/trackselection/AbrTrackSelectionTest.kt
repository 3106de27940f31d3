/*
 * Checks which of three qualities each ABR strategy picks for the first chunk. A factory is set up
 * with the strategy and builds one selection over all three formats. That selection gets a fixed 2
 * Mbit/s bandwidth estimate and a fresh shared state. One updateSelectedTrack call with an empty
 * queue then settles the first choice.
 */
package com.valsafen.android.internal.trackselection

import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.BandwidthMeter
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import com.valsafen.android.api.abr.AbrStrategyMetadata
import com.valsafen.android.api.abr.AbrStrategyType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbrTrackSelectionTest {
    /**
     * Three qualities in descending bitrate order, so indices 0, 1 and 2 are 3, 1.5 and 0.8
     * Mbit/s.
     */
    private val group = TrackGroup(*listOf(3_000_000, 1_500_000, 800_000).map {
        Format.Builder().setAverageBitrate(it).setPeakBitrate(it).setSampleMimeType("video/avc").build()
    }.toTypedArray())

    /**
     * A fixed estimate of 2 Mbit/s, so the result does not depend on any measured traffic.
     */
    private val meter = object : BandwidthMeter {
        override fun getBitrateEstimate() = 2_000_000L
        override fun getTransferListener(): TransferListener? = null
        override fun addEventListener(eventHandler: Handler, eventListener: BandwidthMeter.EventListener) = Unit
        override fun removeEventListener(eventListener: BandwidthMeter.EventListener) = Unit
    }

    /** The bitrate of the quality picked for the first chunk with [strategy]. */
    private fun firstBitrate(strategy: AbrStrategyConfiguration): Int {
        val factory = AbrTrackSelection.AbrTrackSelectionFactory(cache = null)
        factory.abrStrategy = strategy
        val selection = factory.createTrackSelections(
            arrayOf(ExoTrackSelection.Definition(group, 0, 1, 2)), meter, MediaSource.MediaPeriodId(Any()), Timeline.EMPTY
        )[0] as AbrTrackSelection
        // A new shared state is set on each call before the first update, so no earlier selection
        // carries over.
        selection.state = AbrTrackSelection.AbrSharedState()
        // The arguments are playback position 0, buffered duration 0, unset time, an empty queue
        // and one empty chunk iterator per format.
        selection.updateSelectedTrack(0, 0, C.TIME_UNSET, mutableListOf(), Array(3) { MediaChunkIterator.EMPTY })
        return selection.selectedFormat.bitrate
    }

    @Test
    fun strategyPicksTheFirstQuality() {
        // PERFORMANCE takes the lowest bitrate and QUALITY the highest.
        assertEquals(800_000, firstBitrate(AbrStrategyConfiguration(AbrStrategyType.PERFORMANCE, null)))
        assertEquals(3_000_000, firstBitrate(AbrStrategyConfiguration(AbrStrategyType.QUALITY, null)))
        // BANDWIDTH takes the highest quality within the estimate, or within the given bitrate.
        assertEquals(1_500_000, firstBitrate(AbrStrategyConfiguration(AbrStrategyType.BANDWIDTH, null)))
        // Against the 2 Mbit/s estimate, 1.5 Mbit/s is the highest that fits. A 1 Mbit/s metadata
        // bitrate replaces the estimate, which leaves only 800 kbit/s.
        assertEquals(800_000, firstBitrate(AbrStrategyConfiguration(AbrStrategyType.BANDWIDTH, AbrStrategyMetadata(bitrate = 1_000_000))))
    }
}
