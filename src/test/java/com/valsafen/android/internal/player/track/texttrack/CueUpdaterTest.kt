/*
 * Checks that CueUpdater turns player time updates and seeks into enter, exit and change events on
 * a text track. The player is a dynamic proxy that reports the mutable time field and stores each
 * listener added to it, keyed by event type. The test fires those stored TIMEUPDATE and SEEKED
 * listeners by hand and records every track event, in order, into a list of strings.
 */
package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.internal.player.BasicContentPlayer
import com.valsafen.android.internal.player.track.texttrack.cue.Cue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CueUpdaterTest {
    private var time = 0.0
    private val listeners = mutableMapOf<Any, EventListener<Any?>>()

    /** A player at [time] that keeps the listeners added to it. */
    private val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BasicContentPlayer::class.java, EventDispatcher::class.java)) { _, method, args ->
        when (method.name) {
            "getCurrentTime" -> time
            "addEventListener" -> @Suppress("UNCHECKED_CAST") listeners.put(args[0], args[1] as EventListener<Any?>)
            else -> false
        }
    } as BasicContentPlayer

    @Test
    fun cuesEnterAndExitAsTimeMoves() {
        val track = TextTrackImpl(kind = "subtitles", adapter = object : TextTrackImpl.Adapter {
            override var mode = TextTrackMode.SHOWING
        })
        val events = mutableListOf<String>()
        track.addEventListener(TextTrackEventTypes.ENTERCUE) { events += "enter ${(it.cue as Cue).id}" }
        track.addEventListener(TextTrackEventTypes.EXITCUE) { events += "exit ${(it.cue as Cue).id}" }
        track.addEventListener(TextTrackEventTypes.CUECHANGE) { events += "cuechange" }
        track.addCues(listOf(Cue("a", startTime = 1.0, endTime = 2.0), Cue("b", startTime = 2.2, endTime = 2.4), Cue("c", startTime = 3.0, endTime = 5.0)))
        // The listeners map must hold TIMEUPDATE and SEEKED by the time they are fired below,
        // since getValue throws for a missing key.
        val updater = CueUpdater(player).apply { addTrack(track) }

        // At 0.0 no cue is active; at 1.5 a enters; at 3.0 a has ended, b lies wholly between 1.5
        // and 3.0, and c starts exactly at 3.0, so c counts as active. Only the updates that
        // change the active set add a cuechange.
        for (t in listOf(0.0, 1.5, 3.0)) {
            time = t
            listeners.getValue(PlayerEventTypes.TIMEUPDATE).handleEvent(null)
        }
        // b started and ended between two updates: it enters and exits at once, in time order.
        assertEquals(listOf("enter a", "cuechange", "exit a", "enter b", "exit b", "enter c", "cuechange"), events)
        assertEquals(listOf("c"), track.activeCues.asList().map { it.id })

        events.clear()
        // With the mode DISABLED, the next update empties the active cues, so c exits and one
        // cuechange follows.
        track.mode = TextTrackMode.DISABLED
        listeners.getValue(PlayerEventTypes.SEEKED).handleEvent(null)
        assertEquals(listOf("exit c", "cuechange"), events)
    }
}
