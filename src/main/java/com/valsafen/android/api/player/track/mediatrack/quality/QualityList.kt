package com.valsafen.android.api.player.track.mediatrack.quality

/**
 * The qualities of a media track, in order.
 */
interface QualityList<Q : Quality> : Iterable<Q> {
    fun getItem(index: Int): Q

    fun length(): Int
}
