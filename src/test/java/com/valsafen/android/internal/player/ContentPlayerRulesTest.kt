/*
 * Each test drives one player class directly: InvalidContentPlayer, DelegatingContentPlayer,
 * RoutingPlayer over DummyContentPlayer, or LiveDvrPlayer. It records every dispatched event and
 * compares the event type names in order. types() first runs the main looper, so events posted to
 * the main thread are delivered before they are read, and then clears the list, so each assertion
 * sees only the events since the previous call. The shared FrameLayout lets the delegating test
 * check which view sits on top after a reset.
 */
package com.valsafen.android.internal.player

import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.source.DvrConfiguration
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.invalid.InvalidContentPlayer
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the player wrappers rest on: ready state, invalidation, swapping and the DVR pair. */
@RunWith(RobolectricTestRunner::class)
class ContentPlayerRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val config = ValsaFenConfig.Builder().build()
    private val network = NetworkClient(context, config.network)
    private val container = FrameLayout(context)
    private val renderingManager = PlayerRenderingManager(context, network, container)
    private val events = mutableListOf<PlayerEvent>()

    private fun types(): List<String> {
        // Runs every task queued on the main looper, so posted events reach the listener before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle()
        return events.map { it.type.name }.also { events.clear() }
    }

    @Test
    fun readyStateFiresLoadEventsOncePerSourceAndCanPlayOnEachRise() {
        val player = InvalidContentPlayer(context, ValsaFenException(ErrorCode.MEDIA_LOAD_ERROR, "x"), renderingManager)
        player.addAllEventListener { events += it }
        // The first rise, from nothing to HAVE_ENOUGH_DATA, gives each load event once, then
        // canplay and canplaythrough, with a single readystatechange last.
        player.updateReadyState(ReadyState.HAVE_ENOUGH_DATA)
        assertEquals(listOf("loadedmetadata", "loadeddata", "canplay", "canplaythrough", "readystatechange"), types())
        // Falling back to HAVE_METADATA gives a readystatechange. The repeated HAVE_METADATA call
        // changes nothing, so it adds no event.
        player.updateReadyState(ReadyState.HAVE_METADATA)
        player.updateReadyState(ReadyState.HAVE_METADATA)
        // Rising again gives canplay and canplaythrough again, but no loadedmetadata or
        // loadeddata, since those already fired for this source.
        player.updateReadyState(ReadyState.HAVE_ENOUGH_DATA)
        assertEquals(listOf("readystatechange", "canplay", "canplaythrough", "readystatechange"), types())
        // reset starts a new source, so the load events may fire again. After it, three events
        // arrive: loadedmetadata between two readystatechange events.
        player.reset(null)
        player.updateReadyState(ReadyState.HAVE_METADATA)
        assertEquals(listOf("readystatechange", "loadedmetadata", "readystatechange"), types())
        // HAVE_CURRENT_DATA is below the canplay level, so only loadeddata and the state change
        // appear.
        player.updateReadyState(ReadyState.HAVE_CURRENT_DATA)
        assertEquals(listOf("loadeddata", "readystatechange"), types())
    }

    @Test
    fun invalidatePlayerSwapsInInvalidPlayerAndLaterSourceBuildsRealOne() {
        val player = DelegatingContentPlayer(context, renderingManager, config, LifecycleManager(context), network, ContentPlayerRegistry())
        player.addAllEventListener { events += it }
        val refusal = ValsaFenException(ErrorCode.LICENSE_INVALID_SOURCE, "refused")
        // Invalidating happens before any source is set, and the play call afterwards must report
        // the stored refusal.
        player.invalidatePlayer(refusal)
        player.play()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.player is InvalidContentPlayer && player.isInvalid)
        // The swap replays the new player's error, then the refusal itself, then play reports it again.
        val errors = events.filterIsInstance<ErrorEvent>().map { it.errorObject }
        assertEquals(ErrorCode.MEDIA_LOAD_ERROR, errors[0].code)
        assertEquals(listOf(refusal, refusal), errors.drop(1))
        // The player's error text is the refusal's message, not the one from the swapped-in
        // player's own load error.
        assertEquals("refused", player.error)

        // The test only checks which player this source produces and what happens to the view; it
        // does not wait for playback.
        val source = SourceDescription(listOf(TypedSource("http://127.0.0.1:9/clip.wav")))
        player.setSource(source, config, null)
        // A new source after invalidation clears the invalid state and builds a
        // Media3ContentPlayer in its place.
        assertTrue(player.player is Media3ContentPlayer)
        assertFalse(player.isInvalid)
        assertSame(source, player.source)
        // The reset before the new source covers the view with the shutter.
        assertTrue(container.getChildAt(container.childCount - 1) is ImageView)
        player.destroy(null)
    }

    @Test
    fun swapPlayerKeepsListenersAndTrackListsAndReplaysState() {
        val first = DummyContentPlayer()
        val routing = RoutingPlayer(first)
        val textTracks = routing.textTracks
        routing.addAllEventListener { events += it }
        // The second player is already playing, at rate 2.0 and volume 0.5, so the swap has state
        // that differs from the first player's.
        val second = DummyContentPlayer().apply { play(); playbackRate = 2.0; volume = 0.5 }
        val track = TextTrackImpl(id = "t", adapter = object : TextTrackImpl.Adapter {
            override var mode = TextTrackMode.DISABLED
        })
        second.textTracks.addTrack(track)
        // Drops the events from setup, so the next list holds only what the swap produced.
        types()

        routing.swapPlayer(second)
        // The swap reports each differing state as an event: play, ratechange, then volumechange.
        assertEquals(listOf("play", "ratechange", "volumechange"), types())
        // The routing player keeps the same textTracks object across the swap and fills it with
        // the new player's tracks.
        assertSame(textTracks, routing.textTracks)
        assertSame(track, routing.textTracks.getItem(0))
        // A change on the old player gives no event, while pausing the new one does. This shows
        // the listeners moved to the new player and left the old one.
        first.volume = 0.1
        second.pause()
        assertEquals(listOf("pause"), types())
    }

    @Test
    fun liveDvrPlayerPairsLiveAndDvrOnOneTimeline() {
        val live = DummyContentPlayer()
        val dvr = DummyContentPlayer()
        val pair = LiveDvrPlayer(live, dvr)
        pair.addAllEventListener { events += it }
        val liveSource = TypedSource("http://127.0.0.1:9/live", SourceType.HESP)
        val dvrSource = TypedSource("http://127.0.0.1:9/dvr.m3u8")
        var loaded = 0
        // The HESP source becomes the live player's and the HLS source the DVR player's, with a
        // 60-second window. The load callback runs exactly once for the pair.
        pair.setSource(SourceDescription(listOf(liveSource, dvrSource), dvr = DvrConfiguration(60.0)), config) { loaded++ }
        assertEquals(1, loaded)
        assertSame(liveSource, live.source!!.sources.single())
        assertSame(dvrSource, dvr.source!!.sources.single())
        assertSame(live, pair.player)

        // A time before the window is clipped to its start and played on the DVR player.
        val now = System.currentTimeMillis() / 1000.0
        assertEquals(now - 60, pair.seekable.getStart(0), 1.0)
        // 1000 seconds back lies before the window start, so the time is clipped to now - 60 and
        // playback moves to the DVR player.
        pair.currentTime = now - 1000
        assertSame(dvr, pair.player)
        // The DVR player is positioned by program date time in milliseconds, so the tolerance is
        // 1000 ms.
        assertEquals((now - 60) * 1000, dvr.currentProgramDateTime!!.time.toDouble(), 1000.0)
        assertEquals(now - 60, pair.currentTime, 1.0)
        // Only the active player is audible: the live one is muted while the DVR one plays.
        assertTrue(live.isMuted && !dvr.isMuted)

        // Infinity stands for the live edge, so playback returns to the live player and the DVR
        // one is muted.
        pair.currentTime = Double.POSITIVE_INFINITY
        assertSame(live, pair.player)
        assertTrue(dvr.isMuted && !live.isMuted)

        types()
        // A description with only the live source and no DvrConfiguration is rejected.
        // events.single() shows it produces exactly one event, a SOURCE_INVALID error.
        pair.setSource(SourceDescription(listOf(liveSource)), config, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ErrorCode.SOURCE_INVALID, (events.single() as ErrorEvent).errorObject.code)
    }
}
