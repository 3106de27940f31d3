package com.valsafen.android.api.player.track.texttrack

/**
 * Whether the cues of a text track are loaded. The order matters: NONE comes before LOADED.
 */
enum class TextTrackReadyState {
    NONE,
    LOADED,
    ERROR
}
