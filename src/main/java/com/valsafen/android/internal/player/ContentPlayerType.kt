/*
 * Kinds of content player; getPriority is the registry's sort key, where a lower number is tried
 * first and DUMMY and INVALID tie for last.
 */
package com.valsafen.android.internal.player

enum class ContentPlayerType {
    FMP4, MEDIA_PLAYER, MEDIA3, MILLICAST, DUMMY, INVALID;

    fun getPriority(): Int {
        return when (this) {
            MILLICAST -> 0 // Highest priority
            MEDIA3 -> 1
            MEDIA_PLAYER -> 2
            FMP4 -> 3
            INVALID, DUMMY -> Int.MAX_VALUE // Lowest
        }
    }
}
