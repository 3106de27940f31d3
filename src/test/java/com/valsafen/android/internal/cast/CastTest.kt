/*
 * Tests moving playback between local content players and a cast receiver through CastPlayer.
 * Shared fields build, in order, a LifecycleManager, a resumed Activity, its CastContext and a
 * CastPlayer around a DummyContentPlayer, with InternalCastIntegration added and every STATECHANGE
 * state recorded. castAt prepares local playback and starts a session on the first receiver. Tests
 * then read the RemoteMediaClient, the overlay in the container and which player CastPlayer
 * exposes. tearDown ends the session, destroys the player, makes the receiver reachable again and
 * clears media3's decoder cache, so one test's state does not carry into the next.
 */
package com.valsafen.android.internal.cast

import android.app.Activity
import android.os.Looper
import android.media.MediaFormat
import com.valsafen.android.internal.ads.AdsController
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.integration.ContentPlayerIntegrationManager
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.network.TestServer
import com.valsafen.android.internal.player.ContentPlayerRegistry
import com.valsafen.android.internal.player.DelegatingContentPlayer
import com.valsafen.android.internal.player.DvrIntegration
import com.valsafen.android.internal.player.ZalviNixIntegrationImpl
import com.valsafen.android.internal.view.PlayerRenderingManager
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import app.res.R
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.chromecast.ChromecastEventTypes
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.activity.ActivityTracker
import com.valsafen.android.internal.cast.chromecast.InternalCastIntegration
import com.valsafen.android.internal.event.chromecast.ChromecastErrorEvent
import com.valsafen.android.internal.event.chromecast.ChromecastStateChangeEvent
import com.valsafen.android.internal.player.DummyContentPlayer
import com.valsafen.android.internal.player.track.mediatrack.AudioTrackImpl
import com.valsafen.android.internal.player.track.mediatrack.MediaTrackImpl
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CastTest {
    // Made before the activity starts, as a view's player is: the application is in the foreground.
    private val lifecycleManager = LifecycleManager(RuntimeEnvironment.getApplication())
    /**
     * setup() takes the activity through create, start and resume.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val castContext = CastContext.getSharedInstance(activity)
    private val source = SourceDescription(listOf(TypedSource("https://example.com/live.m3u8")))
    private val config = ValsaFenConfig.Builder().build()
    private val container = FrameLayout(activity)
    private val base = DummyContentPlayer()
    private val castPlayer = CastPlayer(base, container, config, lifecycleManager, ResultCallback { })
    private val states = mutableListOf<PlayerCastState>()

    init {
        castPlayer.addIntegration(InternalCastIntegration(activity))
        // The listener stays for the whole test, so states holds every change since construction,
        // and the tests look only at the last ones.
        castPlayer.cast.chromecast.addEventListener(ChromecastEventTypes.STATECHANGE, EventListener { states += (it as ChromecastStateChangeEvent).state })
    }

    @After
    fun tearDown() {
        castContext.sessionManager.endCurrentSession(true)
        castPlayer.destroy(false, null)
        // connectionErrorGivesAnErrorEvent makes the receiver unreachable; this puts it back for
        // the next test.
        castContext.receivers[0].isReachable = true
        // media3 keeps the decoders it has looked up for later tests, which register none.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /**
     * With the default zero duration this runs only what is already due, without moving the clock.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * Sets source, position and play state on the base player before the session starts, so
     * CastPlayer has them to carry over; the result is null when no session came up.
     */
    private fun castAt(seconds: Double): RemoteMediaClient? {
        base.setSource(source, config, null)
        base.currentTime = seconds
        base.play()
        castContext.sessionManager.startSession(castContext.receivers[0])
        idle()
        return castContext.sessionManager.currentCastSession?.remoteMediaClient
    }

    @Test
    fun startCastingMovesThePlaybackToTheReceiver() {
        // An audio adapter that only stores its enabled flag, starting enabled, so the track
        // counts as active when casting starts.
        val audio = object : MediaTrackImpl.Adapter<AudioQuality> {
            var on = true
            override fun isEnabled() = on
            override fun setEnabled(value: Boolean) { on = value }
            override fun setTargetQualities(targetQualities: List<AudioQuality>) {}
            override fun setTargetQuality(quality: AudioQuality) {}
        }
        base.audioTracks.addTrack(AudioTrackImpl("a", 1, "Main", "en", null, emptyList(), audio))
        base.textTracks.addTrack(TextTrackImpl(label = "Subs", language = "nl", adapter = object : TextTrackImpl.Adapter {
            override var mode = TextTrackMode.SHOWING
        }))

        val receiver = castAt(12.0)!!
        idle(Duration.ofSeconds(1))

        assertTrue(base.isPaused)
        assertNotSame(base, castPlayer.player)
        assertEquals("https://example.com/live.m3u8", receiver.mediaInfo!!.contentId)
        // Cast at 12 s, then 1 s of looper clock, gives 13000 ms on the receiver.
        assertEquals(13000L, receiver.approximateStreamPosition)
        // The enabled en audio track and the showing nl text track are both active on the
        // receiver.
        assertEquals(listOf("en", "nl"), receiver.mediaInfo!!.mediaTracks!!.filter { it.id in receiver.activeTrackIds }.map { it.language })
        assertTrue(receiver.isPlaying)
        // While casting, CastPlayer's overlay is the container's first child.
        assertEquals(R.id.theo_cast_overlay, container.getChildAt(0).id)
        assertEquals(listOf(PlayerCastState.CONNECTING, PlayerCastState.CONNECTED), states.takeLast(2))
        assertTrue(castPlayer.cast.isCasting)
    }

    @Test
    fun stopCastingGivesTheSourceBackAtTheCastPosition() {
        castAt(12.0)
        idle(Duration.ofSeconds(5))

        castPlayer.cast.chromecast.stop()
        idle()

        assertSame(base, castPlayer.player)
        assertEquals(source, base.source)
        // 12 s plus 5 s of casting: the base player resumes at 17 s.
        assertEquals(17.0, base.currentTime, 0.01)
        // The overlay is gone, and the device stays available for another session.
        assertEquals(0, container.childCount)
        assertEquals(PlayerCastState.AVAILABLE, castPlayer.cast.chromecast.state)
    }

    @Test
    fun globalSessionOpensTheRouteChooserOnTheResumedActivity() {
        // Lets GlobalCastImpl find the resumed activity on which it opens the chooser dialog.
        ActivityTracker.init(activity)
        val chromecast = GlobalCastImpl.instance.chromeCast

        chromecast.startSession()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog sits on the tracked activity; clicking the first child of its first view
        // group then starts the session checked below.
        assertSame(activity, (dialog.context as ContextThemeWrapper).baseContext)
        (dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        assertEquals("Stand-in receiver", castContext.sessionManager.currentCastSession!!.castDevice.friendlyName)

        chromecast.stopSession()
        assertNull(castContext.sessionManager.currentCastSession)
    }

    @Test
    fun connectionErrorGivesAnErrorEvent() {
        val errors = mutableListOf<ChromecastErrorEvent>()
        castPlayer.cast.chromecast.addEventListener(ChromecastEventTypes.ERROR, EventListener { errors += it as ChromecastErrorEvent })
        // With the receiver unreachable the session fails, castAt returns null and the base player
        // stays the exposed one.
        castContext.receivers[0].isReachable = false

        castAt(0.0)

        // Exactly one error event arrives, and its error is also kept as chromecast.error.
        assertEquals("NETWORK_ERROR", errors.single().error.errorCode)
        assertEquals(errors.single().error, castPlayer.cast.chromecast.error)
        assertSame(base, castPlayer.player)
    }

    @Test
    fun castingFromThePlayerChainCarriesTracksTimeAndPlayStateThereAndBack() {
        // An AAC decoder, as a device has one: each frame of 1024 samples gives as many silent ones.
        ShadowMediaCodec.addDecoder("aac.decoder", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            if (input.hasRemaining()) output.put(ByteArray(2048))
        })
        // The 2048 zero bytes the decoder above writes are 1024 16-bit samples of the one channel
        // this format declares; listing the decoder with audio/mp4a-latm lets media3's codec
        // lookup find it, and tearDown clears that lookup again.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1)).build()
        ).build())
        val server = TestServer { exchange ->
            val body = javaClass.getResourceAsStream("/media" + exchange.requestURI.path)?.readBytes()
            // A length of -1 sends the 404 with no body.
            if (body == null) exchange.sendResponseHeaders(404, -1)
            else exchange.sendResponseHeaders(200, body.size.toLong()).also { exchange.responseBody.write(body) }
        }
        // The chain as ContentPlayer2 joins it; castPlayer is another player of the app, casting too.
        val network = NetworkClient(activity, config.network)
        val rendering = PlayerRenderingManager(activity, network, container)
        val registry = ContentPlayerRegistry()
        val chainCast = CastPlayer(DelegatingContentPlayer(activity, rendering, config, lifecycleManager, network, registry), container, config, lifecycleManager, ResultCallback { })
        // One registry is shared by the delegating player, the manager and DvrIntegration, and the
        // rendering manager is pointed at the manager, the top of the chain.
        val manager = ContentPlayerIntegrationManager(chainCast, lifecycleManager, AdsController(), registry)
        rendering.setContentPlayer(manager)
        manager.addIntegration(ZalviNixIntegrationImpl(DummyContentPlayer(), network, lifecycleManager, EventDispatcher(), ""))
        manager.addIntegration(DvrIntegration(rendering, network, lifecycleManager, activity, registry))
        chainCast.addIntegration(InternalCastIntegration(activity))
        // Polls for up to 10 s of wall time, advancing the looper 20 ms per step, then asserts the
        // condition so a timeout fails here.
        fun idleUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) idle(Duration.ofMillis(20)).also { Thread.sleep(20) }
            assertTrue(done())
        }

        manager.setSource(SourceDescription(listOf(TypedSource(server.url("/languages.mpd").toString()))), config, null)
        manager.play()
        idleUntil { manager.audioTracks.length() == 2 }
        assertEquals(listOf("en", "nl"), manager.audioTracks.map { it.language })
        assertEquals(listOf(2), manager.videoTracks.map { (it as MediaTrackImpl<*>).qualities.length() })
        // Only nl is enabled here; the receiver later shows nl alone as active, so en is off by
        // then.
        manager.audioTracks.first { it.language == "nl" }.isEnabled = true
        // Waits for playback past 0.3 s so there is a real position to carry to the receiver.
        idleUntil { manager.currentTime > 0.3 }

        // The one session started here is the one the chain casts to, as the receiver's active
        // tracks below show.
        castContext.sessionManager.startSession(castContext.receivers[0])
        idle()
        val receiver = castContext.sessionManager.currentCastSession!!.remoteMediaClient
        assertEquals(listOf("nl"), receiver.mediaInfo!!.mediaTracks!!.filter { it.id in receiver.activeTrackIds }.map { it.language })
        idle(Duration.ofMillis(800))
        // The receiver position is in milliseconds, turned into seconds for the comparison below.
        val castTime = receiver.approximateStreamPosition / 1000.0
        // Stopping through castPlayer ends the shared session, which brings the chain back too.
        castPlayer.cast.chromecast.stop()
        idle()

        // Back on the chain at the receiver's time, playing, with the audio track it had.
        assertEquals(castTime, manager.currentTime, 0.5)
        assertFalse(manager.isPaused)
        idleUntil { manager.audioTracks.filter { it.isEnabled }.map { it.language } == listOf("nl") }
        server.close()
    }
}
