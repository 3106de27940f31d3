package com.valsafen.android.internal.hesp

import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.widget.FrameLayout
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
import androidx.media3.exoplayer.source.chunk.MediaChunk
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.FixedTrackSelection
import androidx.media3.exoplayer.trackselection.ForwardingTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.ContentPlayerRegistry
import com.valsafen.android.internal.player.DelegatingContentPlayer
import com.valsafen.android.internal.player.media3.TypedSourceBundle
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager
import com.valsafen.android.standin.HespServerStandIn
import java.io.File
import java.time.Duration
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** A HESP source from the stand-in played through the inner player as ContentPlayer2 builds it. */
@RunWith(RobolectricTestRunner::class)
class HespMediaSourceTest {
    private val events = mutableListOf<PlayerEvent>()
    private val requests = mutableListOf<String>()

    /** media3 keeps the decoders it has looked up for later tests, which register none. */
    @After
    fun tearDown() = MediaCodecUtil.clearDecoderInfoCache()

    private fun idleUntil(server: HespServerStandIn, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            generateSequence { server.next(20) }.forEach { requests.add(it) }
        }
        assertTrue("timed out; events: ${events.map { it.type.name }}, requests: ${requests.distinct()}", done())
    }

    /** A source for the server's manifest, its media item carrying the source description. */
    private fun hespMediaSource(server: HespServerStandIn): MediaSource {
        val src = "${server.origin}/manifest.json"
        val mediaItem = MediaItem.Builder().setUri(src).setMediaMetadata(
            MediaMetadata.Builder().setExtras(TypedSourceBundle(TypedSource(src = src), emptyList()).toBundle()).build()
        ).build()
        return HespMediaSource.Factory(DefaultHttpDataSource.Factory()).createMediaSource(mediaItem)
    }

    private fun idleUntilIdle(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** A decoder as a device lists it; Robolectric's MediaCodec passes the samples through. */
    private fun addDecoder(name: String, format: MediaFormat, vararg colorFormats: Int) = ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                .setProfileLevels(arrayOf()).setColorFormats(colorFormats).build()
        ).build()
    )

    @Test
    fun playsFromTheLivePointThroughThePlayer() = HespServerStandIn(File(javaClass.getResource("/hesp")!!.toURI())).use { server ->
        addDecoder("c2.android.avc.decoder", MediaFormat.createVideoFormat("video/avc", 640, 360), COLOR_FormatYUV420Flexible)
        addDecoder("c2.android.aac.decoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2))
        // Until the player has synced with it, the time server reads the manifest's creation date, so the
        // live point is the manifest's current time, 600 s, where the packets' samples start.
        val holdClock = thread(isDaemon = true) {
            while (!Thread.interrupted()) {
                server.timeOffsetMillis = 1_704_067_210_000 - System.currentTimeMillis()
                LockSupport.parkNanos(1_000_000)
            }
        }
        val context = RuntimeEnvironment.getApplication()
        val config = ValsaFenConfig.Builder().build()
        val network = NetworkClient(context, config.network)
        val player = DelegatingContentPlayer(context, PlayerRenderingManager(context, network, FrameLayout(context)), config,
            LifecycleManager(context), network, ContentPlayerRegistry())
        val bufferedEnds = mutableListOf<Double>()
        player.addAllEventListener {
            events += it
            if (it.type == PlayerEventTypes.PROGRESS) player.buffered.let { b -> (0 until b.length()).mapTo(bufferedEnds) { i -> b.getEnd(i) } }
        }
        player.setSource(SourceDescription(listOf(TypedSource("${server.origin}/manifest.json", SourceType.HESP))), config, null)
        player.play()

        idleUntil(server) { events.any { it.type == PlayerEventTypes.PLAYING } }
        holdClock.interrupt()
        assertTrue(events.map { it.type.name }.toString(), events.any { it.type == PlayerEventTypes.CANPLAY })
        // Continuations from the index the initialization packets carry, and on.
        val continuations = listOf("/content/main/video/v1/cont.mp4?index=5", "/content/main/video/v1/cont.mp4?index=6",
            "/content/main/a1/cont.mp4?index=5", "/content/main/a1/cont.mp4?index=6")
        assertTrue(requests.distinct().toString(), requests.containsAll(continuations))
        // Nothing queued yet is buffered up to where loading starts, not to the end of the source.
        assertTrue(bufferedEnds.toString(), bufferedEnds.all { it < 700 })
        val start = player.currentTime
        assertEquals(600.0, start, 1.0)
        idleUntil(server) { player.currentTime > start + 0.5 }
        player.destroy(null)
    }

    @Test
    fun loadsManifestTrackGroupsAndPackets() = HespServerStandIn(File(javaClass.getResource("/hesp")!!.toURI())).use { server ->
        val source = hespMediaSource(server)
        var timeline: Timeline? = null
        source.prepareSource({ _, t -> timeline = t }, DefaultBandwidthMeter.getSingletonInstance(RuntimeEnvironment.getApplication()), PlayerId.UNSET)
        idleUntilIdle { timeline != null }
        assertNotNull(timeline)

        val requests = mutableListOf<String>()
        lateinit var period: MediaPeriod
        val loadingInfo = LoadingInfo.Builder().setPlaybackPositionUs(2_000_000).build()
        val allocator = DefaultAllocator(true, 65536)
        period = source.createPeriod(MediaSource.MediaPeriodId(timeline!!.getUidOfPeriod(0)), allocator, 2_000_000)
        period.prepare(object : MediaPeriod.Callback {
            override fun onPrepared(mediaPeriod: MediaPeriod) {}
            override fun onContinueLoadingRequested(source: MediaPeriod) {
                if (requests.size < 6) period.continueLoading(loadingInfo)
            }
        }, 2_000_000)
        val groups = period.trackGroups
        assertEquals(listOf("VID-0", "CC-vid-0", "timecode-vid-0", "AUD-0"), (0 until groups.length).map { groups[it].id })

        val bufferedDurations = mutableListOf<Long>()
        val video = object : ForwardingTrackSelection(FixedTrackSelection(groups[0], 0)) {
            override fun updateSelectedTrack(playbackPositionUs: Long, bufferedDurationUs: Long, availableDurationUs: Long,
                queue: List<MediaChunk>, mediaChunkIterators: Array<MediaChunkIterator>) { bufferedDurations += bufferedDurationUs }
        }
        val selections = arrayOf<ExoTrackSelection?>(video, FixedTrackSelection(groups[2], 0))
        val streams = arrayOfNulls<SampleStream>(2)
        period.selectTracks(selections, BooleanArray(2), streams, BooleanArray(2), 2_000_000)
        period.continueLoading(loadingInfo)
        idleUntilIdle {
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
        assertEquals(600_000_000L, buffer.timeUs)

        // The timestamps message (media time 600 s, live at 2024-01-01T00:00:10Z) sets the live point.
        val expectedMs = 600_000 + System.currentTimeMillis() - 1_704_067_210_000
        val liveMs = (source as HespMediaSource).serverLivePointTracker!!.estimatedServerCurrentTime()!!.inWholeMilliseconds
        assertEquals(expectedMs.toDouble(), liveMs.toDouble(), 2_000.0)

        // ABR is given what is buffered beyond the position, nothing at the start and a few seconds once a video
        // sample at 600 s is read, not the buffered position.
        assertEquals(C.RESULT_FORMAT_READ, streams[0]!!.readData(FormatHolder(), buffer, 0))
        assertEquals(C.RESULT_BUFFER_READ, streams[0]!!.readData(FormatHolder(), buffer, 0))
        period.continueLoading(loadingInfo)
        assertEquals(0L, bufferedDurations.first())
        assertTrue(bufferedDurations.toString(), bufferedDurations.last() < 60_000_000)

        // Releasing the period gives back what its sample queues held.
        source.releasePeriod(period)
        idleUntilIdle { allocator.totalBytesAllocated == 0 }
        assertEquals(0, allocator.totalBytesAllocated)
        source.releaseSource { _, _ -> }
    }

    @Test
    fun eachVideoHasItsOwnTimecodeGroup() {
        val manifest = HespManifestParser().parse(Uri.parse("http://127.0.0.1/manifest.json"), javaClass.getResourceAsStream("/hesp/manifest.json")!!)
        val presentation = manifest.fullActivePresentation()
        val model = PresentationTrackGroups(presentation.copy(video = presentation.video + presentation.video), Double.MAX_VALUE)
        // VID-0, its captions and timecode, then VID-1, its captions and timecode.
        val groups = model.trackGroups
        assertEquals(groups[3], model.getParentOfEmbeddedTrackGroup(groups[5]))
        assertEquals(5, groups.indexOf(groups[5]))
    }

    @Test
    fun timeServerIsAskedOffThePlaybackThread() = HespServerStandIn(File(javaClass.getResource("/hesp")!!.toURI())).use { server ->
        val source = hespMediaSource(server)
        var timeline: Timeline? = null
        // Prepared on this thread, whose looper doesn't run yet: the manifest and the time are fetched all the same.
        source.prepareSource({ _, t -> timeline = t }, null, PlayerId.UNSET)
        assertEquals(listOf("/manifest.json", "/time"), listOf(server.next(5_000), server.next(5_000)))
        idleUntilIdle { timeline != null }
        assertNotNull(timeline)
        source.releaseSource { _, _ -> }
    }
}
