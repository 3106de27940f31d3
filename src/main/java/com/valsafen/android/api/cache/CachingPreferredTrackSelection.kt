package com.valsafen.android.api.cache

import java.io.Serializable

/**
 * The languages of the audio and text tracks to cache, in order of preference.
 */
class CachingPreferredTrackSelection @JvmOverloads constructor(
    val audioTrackSelection: Array<String> = emptyArray(),
    val textTrackSelection: Array<String> = emptyArray()
) : Serializable {
    override fun equals(other: Any?) = other is CachingPreferredTrackSelection &&
        audioTrackSelection.contentEquals(other.audioTrackSelection) &&
        textTrackSelection.contentEquals(other.textTrackSelection)

    override fun hashCode() = 31 * audioTrackSelection.contentHashCode() + textTrackSelection.contentHashCode()
}
