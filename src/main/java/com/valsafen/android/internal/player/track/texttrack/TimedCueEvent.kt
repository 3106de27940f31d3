/*
 * Cue enter and exit events carrying the time they fire, for sorting and dispatching in order. The
 * comparator sorts by time, then track uid, then enter before exit. Dispatching first updates the
 * cue itself, then notifies its track if it has one.
 */
package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.internal.player.track.texttrack.cue.Cue
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

sealed class TimedCueEvent(val cue: Cue, val time: Duration) {
    abstract fun dispatch()

    companion object {
        val comparator: Comparator<TimedCueEvent> = run {
            val timeComparator = compareBy<TimedCueEvent> { it.time }
            // A cue without a track sorts as track uid 0.
            val trackComparator = timeComparator.thenBy { it.cue.track?.uid ?: 0 }

            // Make sure we first the enter and then the exit event
            trackComparator.thenBy {
                when (it) {
                    is EnterEvent -> 0
                    is ExitEvent -> 1
                }
            }
        }
    }

    class EnterEvent(cue: Cue) : TimedCueEvent(
        cue,
        cue.startTime.toDuration(DurationUnit.SECONDS)
    ) {
        override fun dispatch() {
            cue.enter()
            cue.track?.enterCue(cue)
        }
    }

    class ExitEvent(cue: Cue) : TimedCueEvent(
        cue,
        (if (cue.endTime < cue.startTime) cue.startTime
        else cue.endTime).toDuration(DurationUnit.SECONDS)
    ) {
        override fun dispatch() {
            cue.exit()
            cue.track?.exitCue(cue)
        }
    }
}
