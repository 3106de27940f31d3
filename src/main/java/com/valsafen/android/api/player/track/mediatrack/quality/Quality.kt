package com.valsafen.android.api.player.track.mediatrack.quality

/**
 * A quality of a media track. [bandwidth] is in bits per second.
 */
interface Quality {
    val id: String
    val uid: Int
    val name: String?
    val bandwidth: Long
    val codecs: String?
}
