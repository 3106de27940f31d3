/*
 * Drives a real Media3ContentPlayer under Robolectric, over small media files served from test
 * resources, and records every player event. load builds a fresh player, destroying any earlier
 * one, then sets one source. idleUntil advances the main looper's clock in 20 ms steps while real
 * time passes for the loading threads, and fails after ten seconds with the events seen so far.
 * Tests then check event order, state values, preload behaviour, side-loaded text tracks and error
 * mapping.
 */
package com.valsafen.android.internal.player.media3

import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.drm.KeysExpiredException
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TextTrackDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.network.TestServer
import com.valsafen.android.internal.player.track.texttrack.cue.ExoTextTrackCue
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Media3ContentPlayer over tiny HLS, DASH and WAV media served from 127.0.0.1 (src/test/resources/media). */
@RunWith(RobolectricTestRunner::class)
class Media3ContentPlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer { exchange ->
        val body = javaClass.getResourceAsStream("/media" + exchange.requestURI.path)?.readBytes()
        // A length of -1 sends headers with no body, so a missing file becomes a bare 404.
        if (body == null) exchange.sendResponseHeaders(404, -1)
        else exchange.sendResponseHeaders(200, body.size.toLong()).also { exchange.responseBody.write(body) }
    }
    private val config = ValsaFenConfig.Builder().build()
    private val network = NetworkClient(context, config.network)
    private val events = mutableListOf<PlayerEvent>()
    /**
     * tearDown destroys this player, so each test must call load at least once.
     */
    private lateinit var player: Media3ContentPlayer

    @After
    fun tearDown() {
        player.destroy(null)
        server.close()
    }

    /** A new player, as DelegatingContentPlayer makes one for a first source, then the source. */
    private fun load(path: String, preload: PreloadType = PreloadType.AUTO, textTracks: List<TextTrackDescription> = emptyList()) {
        // The previous player is destroyed first, so only one player holds resources at a time.
        if (::player.isInitialized) player.destroy(null)
        player = Media3ContentPlayer.Media3ContentPlayerFactory.createPlayer(
            context, PlayerRenderingManager(context, network, FrameLayout(context)), config, LifecycleManager(context), network
        ) as Media3ContentPlayer
        player.addAllEventListener { events += it }
        // Clearing after the listener is added drops events from earlier loads, so the list starts
        // with this source.
        events.clear()
        // Preload is set before setSource, so it governs how far the first load goes.
        player.preload = preload
        player.setSource(SourceDescription(listOf(TypedSource(server.url(path).toString())), textTracks), config, null)
    }

    private fun types() = events.map { it.type.name }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // idleFor moves the looper clock forward so delayed tasks run. The sleep gives real
            // time to loader threads that the looper does not drive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // Checking again after the loop makes a timeout fail with the events seen so far.
        assertTrue("timed out; events: ${types()}", done())
    }

    private fun idleUntilEvent(type: EventType<*>) = idleUntil { events.any { it.type == type } }

    @Test
    fun hlsDashAndProgressiveReportLoadMetadataTracksAndSeekable() {
        for (path in listOf("/hls.m3u8", "/dash.mpd", "/clip.wav")) {
            load(path)
            idleUntil { player.readyState >= ReadyState.HAVE_FUTURE_DATA }
            val order = types()
            // Whichever of loadstart and loadedmetadata comes first must be loadstart.
            assertEquals(path, "loadstart", order.first { it == "loadstart" || it == "loadedmetadata" })
            assertTrue(path, order.indexOf("loadedmetadata") < order.indexOf("canplay"))
            assertTrue(path + order, "durationchange" in order && "readystatechange" in order)
            assertEquals(path, 1, player.audioTracks.length())
            // For these fixed-length files the seekable range ends at the duration, within 10 ms.
            assertEquals(path, player.duration, player.seekable.getEnd(0), 0.01)
        }
    }

    @Test
    fun playPauseSeekRateAndVolumeGiveEventsAndState() {
        load("/clip.wav")
        idleUntilEvent(PlayerEventTypes.CANPLAY)
        player.play()
        idleUntilEvent(PlayerEventTypes.PLAYING)
        assertFalse(player.isPaused)
        player.pause()
        idleUntilEvent(PlayerEventTypes.PAUSE)
        assertTrue(player.isPaused)
        player.currentTime = 0.5
        idleUntilEvent(PlayerEventTypes.SEEKED)
        assertTrue(types().indexOf("seeking") < types().indexOf("seeked"))
        // The seek position must hold within 50 ms.
        assertEquals(0.5, player.currentTime, 0.05)
        player.playbackRate = 2.0
        idleUntilEvent(PlayerEventTypes.RATECHANGE)
        assertEquals(2.0, player.playbackRate, 0.0)
        // Clearing here means exactly two volumechange events must come from the two changes
        // below.
        events.clear()
        player.volume = 0.25
        player.isMuted = true
        // Volume and mute each give their own volumechange, so waiting for a count of two covers
        // both.
        idleUntil { events.count { it.type == PlayerEventTypes.VOLUMECHANGE } == 2 }
        assertEquals(0.25, player.volume, 0.0)
        assertTrue(player.isMuted)
    }

    @Test
    fun preloadNoneMetadataAndAutoLoadAsFarAsAllowed() {
        load("/clip.wav", PreloadType.NONE)
        // Half a second of looper time with preload NONE must not even start loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(types().toString(), "loadstart" in types())
        assertEquals(ReadyState.HAVE_NOTHING, player.readyState)

        load("/clip.wav", PreloadType.METADATA)
        idleUntilEvent(PlayerEventTypes.LOADEDMETADATA)
        assertEquals(ReadyState.HAVE_METADATA, player.readyState)
        assertFalse("canplay" in types())
        // Raising preload on the current source resumes loading up to canplay, and the WAV's
        // one-second duration becomes known.
        player.preload = PreloadType.AUTO
        idleUntilEvent(PlayerEventTypes.CANPLAY)
        assertEquals(1.0, player.duration, 0.01)

        // The preloaded HLS source follows the WAV and becomes current on the switch.
        player.preloadSource(SourceDescription(listOf(TypedSource(server.url("/hls.m3u8").toString()))), config)
        player.switchToPreloaded()
        idleUntil { Math.abs(player.duration - 2.048) < 0.01 }
    }

    @Test
    fun sideLoadedWebVttAndSrtTracksGetTheirCues() {
        load("/hls.m3u8", textTracks = listOf(
            TextTrackDescription(server.url("/subs/en.vtt").toString(), "en", format = TextTrackType.WEBVTT, kind = TextTrackKind.SUBTITLES),
            TextTrackDescription(server.url("/subs/de.srt").toString(), "de", format = TextTrackType.SRT)
        ))
        // Waits until both side-loaded tracks report a type other than NONE.
        idleUntil { player.textTracks.count { it.type != TextTrackType.NONE } == 2 }
        val entered = mutableListOf<String>()
        // Cues per language, as text, start time and end time in seconds.
        val expected = mapOf(
            "en" to listOf(Triple("Good evening, bars.", 0.2, 0.9), Triple("Second caption line", 1.0, 1.8)),
            "de" to listOf(Triple("Zweite Zeile", 1.5, 1.9))
        )
        // Each language is shown in turn and played from the start to the end, so its cues can
        // enter.
        for ((language, cues) in expected) {
            val track = player.textTracks.first { it.language == language }
            track.addEventListener(TextTrackEventTypes.ENTERCUE) { entered += ((it.cue as ExoTextTrackCue).cue.text.toString()) }
            track.mode = TextTrackMode.SHOWING
            player.currentTime = 0.0
            player.play()
            idleUntilEvent(PlayerEventTypes.ENDED)
            events.clear()
            // The track is loaded by the time playback ends.
            assertEquals(language, TextTrackReadyState.LOADED, track.readyState)
            assertEquals(cues, track.cues.map { (it as ExoTextTrackCue).let { cue -> Triple(cue.cue.text.toString(), cue.startTime, cue.endTime) } })
            // entered builds up across languages, so only this language's first cue is looked for
            // in it.
            assertTrue(entered.toString(), cues.first().first in entered)
            // Disabling the track before the next language keeps only one track showing at a time.
            track.mode = TextTrackMode.DISABLED
        }
    }

    @Test
    fun failingSourceGivesErrorEventWithMappedCode() {
        load("/missing.m3u8")
        idleUntilEvent(PlayerEventTypes.ERROR)
        val error = events.first { it.type == PlayerEventTypes.ERROR } as ErrorEvent
        // The missing playlist yields an HTTP 404. The expected code is taken from
        // fromExoErrorCode, so the test follows that mapping rather than a fixed constant.
        assertEquals(fromExoErrorCode(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS), error.errorObject.code)
        // The player's error text equals the message of the error event.
        assertEquals(error.errorObject.message, player.error)
    }

    @Test
    fun drmErrorWithoutMessageGivesContentProtectionErrorEvent() {
        load("/clip.wav")
        // Reports a DRM error with no message straight to the analytics collector, for window 0
        // and no media period. The test expects a CONTENTPROTECTIONERROR event from it.
        player.exoplayer.analyticsCollector.onDrmSessionManagerError(0, null, KeysExpiredException())
        idleUntilEvent(PlayerEventTypes.CONTENTPROTECTIONERROR)
    }
}
