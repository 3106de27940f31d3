package com.valsafen.android.api.player.track.texttrack

/**
 * What a text track holds; [type] is the kind as a string.
 */
enum class TextTrackKind(val type: String) {
    SUBTITLES("subtitles"),
    CAPTIONS("captions"),
    DESCRIPTIONS("descriptions"),
    METADATA("metadata")
}
