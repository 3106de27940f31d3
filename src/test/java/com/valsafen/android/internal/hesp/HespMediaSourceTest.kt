package com.valsafen.android.internal.hesp

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Timeline
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.FixedTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.player.media3.TypedSourceBundle
import com.valsafen.android.standin.HespServerStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HespMediaSourceTest {
    private fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun loadsManifestTrackGroupsAndPackets() = HespServerStandIn(File(javaClass.getResource("/hesp")!!.toURI())).use { server ->
        val src = "${server.origin}/manifest.json"
        val mediaItem = MediaItem.Builder().setUri(src).setMediaMetadata(
            MediaMetadata.Builder().setExtras(TypedSourceBundle(TypedSource(src = src), emptyList()).toBundle()).build()
        ).build()
        val source = HespMediaSource.Factory(DefaultHttpDataSource.Factory()).createMediaSource(mediaItem)
        var timeline: Timeline? = null
        source.prepareSource({ _, t -> timeline = t }, DefaultBandwidthMeter.getSingletonInstance(RuntimeEnvironment.getApplication()), PlayerId.UNSET)
        idleUntil { timeline != null }
        assertNotNull(timeline)

        val requests = mutableListOf<String>()
        lateinit var period: MediaPeriod
        val loadingInfo = LoadingInfo.Builder().setPlaybackPositionUs(2_000_000).build()
        period = source.createPeriod(MediaSource.MediaPeriodId(timeline!!.getUidOfPeriod(0)), DefaultAllocator(true, 65536), 2_000_000)
        period.prepare(object : MediaPeriod.Callback {
            override fun onPrepared(mediaPeriod: MediaPeriod) {}
            override fun onContinueLoadingRequested(source: MediaPeriod) {
                if (requests.size < 6) period.continueLoading(loadingInfo)
            }
        }, 2_000_000)
        val groups = period.trackGroups
        assertEquals(listOf("VID-0", "CC-vid-0", "timecode", "AUD-0"), (0 until groups.length).map { groups[it].id })

        val selections = arrayOf<ExoTrackSelection?>(FixedTrackSelection(groups[0], 0), FixedTrackSelection(groups[2], 0))
        val streams = arrayOfNulls<SampleStream>(2)
        period.selectTracks(selections, BooleanArray(2), streams, BooleanArray(2), 2_000_000)
        period.continueLoading(loadingInfo)
        idleUntil {
            generateSequence { server.next(0) }.forEach { requests.add(it) }
            requests.size >= 6
        }
        // The initialization packet at 2 s (frame 50 at 25 fps), then continuations from the index it
        // carries (a slow first round trip asks for the time twice).
        assertEquals(
            listOf("/manifest.json", "/time", "/content/main/video/v1/init.mp4?initId=50",
                "/content/main/video/v1/cont.mp4?index=5", "/content/main/video/v1/cont.mp4?index=6"),
            requests.distinct().take(5),
        )

        // The timecode embedded in the timestamps message reaches the timecode stream at its media time.
        val buffer = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL)
        assertEquals(C.RESULT_FORMAT_READ, streams[1]!!.readData(FormatHolder(), buffer, 0))
        assertEquals(C.RESULT_BUFFER_READ, streams[1]!!.readData(FormatHolder(), buffer, 0))
        assertEquals(700_000_000L, buffer.timeUs)

        // The timestamps message (media time 700 s, live at 2024-01-01T00:00:10Z) sets the live point.
        val expectedMs = 700_000 + System.currentTimeMillis() - 1_704_067_210_000
        val liveMs = (source as HespMediaSource).latencyCalculator!!.estimatedServerCurrentTime()!!.inWholeMilliseconds
        assertEquals(expectedMs.toDouble(), liveMs.toDouble(), 2_000.0)

        source.releasePeriod(period)
        source.releaseSource { _, _ -> }
    }
}
