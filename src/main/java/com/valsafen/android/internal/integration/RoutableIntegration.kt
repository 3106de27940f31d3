package com.valsafen.android.internal.integration

import com.valsafen.android.api.Integration
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.util.ResultCallback

/**
 * An integration that sits in the player chain: calls reach its contentPlayer, which plays through
 * backingPlayer, the next player in the chain.
 */
interface RoutableIntegration : Integration {
    var backingPlayer: ContentPlayer

    val contentPlayer: ContentPlayer

    /**
     * Called once the integration is linked into the chain.
     */
    fun setup()

    fun destroy(detachOnly: Boolean, callback: ResultCallback<Void?>?)
}
