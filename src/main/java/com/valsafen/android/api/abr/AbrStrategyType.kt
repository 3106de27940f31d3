package com.valsafen.android.api.abr

/**
 * Which quality the player starts with, before the first chunk has loaded.
 */
enum class AbrStrategyType {
    /** The lowest quality. */
    PERFORMANCE,
    /** The highest quality. */
    QUALITY,
    /** The highest quality that fits the estimated bandwidth. */
    BANDWIDTH
}
