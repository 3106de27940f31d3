package com.valsafen.android.api.player

/**
 * How the video fills the view: FIT shows all of it, FILL stretches it to the view and
 * ASPECT_FILL covers the view, cropping the video.
 */
enum class AspectRatio {
    FIT,
    FILL,
    ASPECT_FILL
}
