package com.valsafen.android.api.cast

/**
 * When a player joins a cast session.
 */
enum class CastStrategy {
    /** Joins a session as soon as one exists. */
    AUTO,
    /** Joins only when asked to. */
    MANUAL,
    /** Never casts. */
    DISABLED
}
