package com.valsafen.android.api.player.track.texttrack.cue

import com.valsafen.android.api.player.track.texttrack.TextTrack

/**
 * A cue of a text track. [uid] is unique within the player; [track] is null once the cue is
 * removed.
 */
interface TextTrackCue {
    val uid: Long
    val track: TextTrack?
}
