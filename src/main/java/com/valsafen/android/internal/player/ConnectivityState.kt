package com.valsafen.android.internal.player

/**
 * Connectivity states of a player.
 */
enum class ConnectivityState {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal() results.
     */
    ONLINE, OFFLINE, INVALID_SECURITY
}
