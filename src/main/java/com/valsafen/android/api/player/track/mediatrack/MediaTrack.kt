package com.valsafen.android.api.player.track.mediatrack

import com.valsafen.android.api.player.track.Track
import com.valsafen.android.api.player.track.mediatrack.quality.Quality

/**
 * An audio or video track, with qualities of type [Q].
 */
interface MediaTrack<Q : Quality> : Track {
    var isEnabled: Boolean
}
