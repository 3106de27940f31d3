package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.player.track.texttrack.TextTrackKind

internal object TextTrackKinds {
    /** Subtitles and captions are drawn; descriptions and metadata are not. */
    fun isVisibleTextTrackKind(kind: String?): Boolean =
        kind == TextTrackKind.SUBTITLES.type || kind == TextTrackKind.CAPTIONS.type
}
