package com.valsafen.android.api.player.track.texttrack

/**
 * Whether a text track is off, active but not shown, or shown.
 */
enum class TextTrackMode {
    DISABLED,
    HIDDEN,
    SHOWING
}
