package com.valsafen.android.api.player

/**
 * The kind of surface the video is rendered to.
 */
enum class RenderingTarget {
    SURFACE_VIEW,
    TEXTURE_VIEW,
    SURFACE_CONTROL,
    CUSTOM
}
