/*
 * Names the stream formats a TypedSource can have. Gson reads and writes each constant as the same
 * string that its mimeType holds, so a serialized name and its mimeType must be changed together.
 */
package com.valsafen.android.api.source

import com.google.gson.annotations.SerializedName

/**
 * The format of a [TypedSource]; in a source description it is written as its [mimeType].
 */
enum class SourceType(val mimeType: String) {
    @SerializedName("application/dash+xml")
    DASH("application/dash+xml"),
    @SerializedName("application/x-mpegurl")
    HLS("application/x-mpegurl"),
    @SerializedName("application/vnd.apple.mpegurl")
    HLSX("application/vnd.apple.mpegurl"),
    @SerializedName("video/mp4")
    MP4("video/mp4"),
    @SerializedName("audio/aac")
    AAC("audio/aac"),
    @SerializedName("video/x-matroska")
    MKV("video/x-matroska"),
    @SerializedName("audio/mpeg")
    MP3("audio/mpeg"),
    @SerializedName("audio/wav")
    WAV("audio/wav"),
    @SerializedName("application/vnd.valsafen.hesp+json")
    HESP("application/vnd.valsafen.hesp+json"),
    /**
     * ZALVINIX and MILLICAST use a plain name instead of a MIME type.
     */
    @SerializedName("zalvinix")
    ZALVINIX("zalvinix"),
    @SerializedName("millicast")
    MILLICAST("millicast")
}
