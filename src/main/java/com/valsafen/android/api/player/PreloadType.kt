package com.valsafen.android.api.player

/**
 * How much the player loads before play() is called.
 */
enum class PreloadType {
    NONE,
    METADATA,
    AUTO
}
