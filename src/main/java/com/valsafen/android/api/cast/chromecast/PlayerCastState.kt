package com.valsafen.android.api.cast.chromecast

enum class PlayerCastState {
    /** No receiver is found. */
    UNAVAILABLE,
    /** A receiver is found, but the player does not cast. */
    AVAILABLE,
    CONNECTING,
    CONNECTED
}
