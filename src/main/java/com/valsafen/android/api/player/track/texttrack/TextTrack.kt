package com.valsafen.android.api.player.track.texttrack

import com.valsafen.android.api.player.track.Track
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCueList

/**
 * A text track. Setting [mode] shows, hides or disables it; [activeCues] are the cues active at the
 * current time.
 */
interface TextTrack : Track {
    var mode: TextTrackMode
    val readyState: TextTrackReadyState
    val type: TextTrackType
    val source: String?
    val isForced: Boolean
    val inBandMetadataTrackDispatchType: String?
    val cues: TextTrackCueList
    val activeCues: TextTrackCueList
}
