@file:JvmName("CueComparators")

package com.valsafen.android.internal.player.track.texttrack.cue.list

import com.valsafen.android.internal.player.track.texttrack.cue.Cue
import java.util.Comparator

private class StartTimeComparator : Comparator<Cue> {
    override fun compare(o1: Cue, o2: Cue): Int {
        // Cues with equal start times compare equal here. EndTimeTieBreakerComparator then orders
        // them.
        return compareValues(o1.startTime, o2.startTime)
    }
}

/**
 * Orders by [thisThenBy] and breaks ties by end time.
 */
private class EndTimeTieBreakerComparator(private val thisThenBy: Comparator<Cue>) : Comparator<Cue> {
    override fun compare(o1: Cue, o2: Cue): Int {
        val previousResult = thisThenBy.compare(o1, o2)
        if (previousResult != 0) {
            return previousResult
        }
        return compareValues(o1.endTime, o2.endTime)
    }
}


/**
 * A comparator comparing cue's in primary by start time, secondary by end time
 */
internal val compareCueByStartAndEndTime: Comparator<Cue> by lazy(LazyThreadSafetyMode.NONE) { createCueComparator() }

/**
 * The comparators hold no state, so the unsynchronized lazy is harmless even if two threads build
 * one each.
 */
internal fun createCueComparator(): Comparator<Cue> = EndTimeTieBreakerComparator(StartTimeComparator())
