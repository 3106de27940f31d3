package com.valsafen.android.api.player.track.texttrack.cue

/**
 * The cues of a text track, ordered by start time, then end time.
 */
interface TextTrackCueList : Iterable<TextTrackCue> {
    fun getItem(index: Int): TextTrackCue

    fun length(): Int
}
