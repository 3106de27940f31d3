package com.valsafen.android.api.player.track.mediatrack.quality

/**
 * A quality of a video track. [firstFrame] is the time of its first frame, in seconds.
 */
interface VideoQuality : Quality {
    val width: Int
    val height: Int
    val frameRate: Double
    val firstFrame: Double
}
