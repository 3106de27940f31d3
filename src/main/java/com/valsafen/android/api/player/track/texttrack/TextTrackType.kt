package com.valsafen.android.api.player.track.texttrack

/**
 * The format of a text track.
 */
enum class TextTrackType {
    NONE,
    WEBVTT,
    SRT,
    TTML,
    CEA608,
    ID3,
    EMSG,
    TIMECODE
}
