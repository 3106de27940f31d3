package com.valsafen.android.internal.hesp

import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaFormat
import android.os.Looper
import android.widget.FrameLayout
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
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager
import com.valsafen.android.standin.HespServerStandIn
import java.io.File
import java.time.Duration
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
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
}
