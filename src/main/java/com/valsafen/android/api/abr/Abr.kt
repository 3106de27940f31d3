package com.valsafen.android.api.abr

/**
 * The adaptive bitrate settings of a player.
 */
interface Abr {
    /** How far ahead the player buffers, in seconds. */
    var targetBuffer: Int

    var abrStrategy: AbrStrategyConfiguration
}
