package com.valsafen.android.internal.util

import android.net.Uri
import com.valsafen.android.api.source.SourceType

/**
 * Guesses the type of a source without one from the extension of its URL path.
 */
object SourceTypeGuesser {

    private val typesByExtension: Map<String, SourceType> by lazy { create() }

    @JvmStatic
    fun create(): Map<String, SourceType> = mapOf(
        "m3u8" to SourceType.HLS,
        "mpd" to SourceType.DASH,
        "mp4" to SourceType.MP4,
        "m4v" to SourceType.MP4,
        "m4a" to SourceType.MP4,
        "aac" to SourceType.AAC,
        "mkv" to SourceType.MKV,
        "mp3" to SourceType.MP3,
        "wav" to SourceType.WAV
    )

    /**
     * An unknown or missing extension counts as a progressive MP4 file, as media3 plays any other
     * URL progressively.
     */
    @JvmStatic
    fun guessSourceTypeFromUrl(url: String): SourceType {
        val extension = (Uri.parse(url).lastPathSegment ?: "").substringAfterLast('.', "").lowercase()
        return typesByExtension[extension] ?: SourceType.MP4
    }

    @JvmStatic
    fun isProgressiveSourceType(type: SourceType?): Boolean = when (type) {
        SourceType.MP4, SourceType.AAC, SourceType.MKV, SourceType.MP3, SourceType.WAV -> true
        else -> false
    }
}

/**
 * The same guesser under the name part of the player uses.
 */
typealias SourceTypeUtil = SourceTypeGuesser
