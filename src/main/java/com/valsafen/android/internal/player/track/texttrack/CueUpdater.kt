package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.internal.player.BasicContentPlayer
import kotlin.time.Duration.Companion.seconds

/**
 * Runs "time marches on" for the text tracks it was given: cues that became active since the last
 * run enter, cues that stopped exit, and cues that started and ended in between do both. Events of
 * all tracks fire together in time order; a track that changed then fires CUECHANGE. A player that
 * dispatches events runs it on each time update and seek.
 */
internal class CueUpdater(private val player: BasicContentPlayer) {
    private val tracks = LinkedHashSet<TextTrackImpl>()
    private var lastTime: Double? = null

    init {
        @Suppress("UNCHECKED_CAST")
        (player as? EventDispatcher<PlayerEvent>)?.run {
            addEventListener(PlayerEventTypes.TIMEUPDATE) { timeMarchesOn() }
            addEventListener(PlayerEventTypes.SEEKED) { timeMarchesOn(seeked = true) }
        }
    }

    fun addTrack(track: TextTrackImpl) {
        tracks.add(track)
    }

    fun removeTrack(track: TextTrackImpl) {
        tracks.remove(track)
    }

    /** Forgets the tracks and the last time, as the player does when it drops its source. */
    fun reset() {
        tracks.clear()
        lastTime = null
    }

    fun timeMarchesOn(seeked: Boolean = false) {
        val currentTime = player.currentTime
        val lastTime = lastTime
        // A seek or a jump back starts over from the new time: nothing counts as missed.
        val isSeek = seeked || player.isSeeking || lastTime == null || currentTime < lastTime
        this.lastTime = currentTime
        val events = mutableListOf<TimedCueEvent>()
        val changedTracks = LinkedHashSet<TextTrackImpl>()
        for (track in tracks) {
            if (track.mode == TextTrackMode.DISABLED) {
                if (track.activeCues.length() > 0) {
                    track.activeCues.asList().toList().forEach { events += TimedCueEvent.ExitEvent(it) }
                    changedTracks += track
                }
                continue
            }
            val before = track.activeCues.asList().toSet()
            track.updateActiveCues(currentTime.seconds, isSeek)
            val after = track.activeCues.asList()
            after.filter { it !in before }.forEach { events += TimedCueEvent.EnterEvent(it) }
            before.filter { it !in after }.forEach { events += TimedCueEvent.ExitEvent(it) }
            if (!isSeek && lastTime != null) {
                // Cues that fit between the two runs were missed: they enter and exit now.
                track.cues.asList().filter { it.startTime > lastTime && it.endTime <= currentTime && it !in before }
                    .forEach { events += TimedCueEvent.EnterEvent(it); events += TimedCueEvent.ExitEvent(it) }
            }
            if (events.any { it.cue.track === track }) changedTracks += track
        }
        events.sortWith(TimedCueEvent.comparator)
        events.forEach { it.dispatch() }
        changedTracks.forEach { it.cueChange() }
    }

}
