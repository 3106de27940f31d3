package com.valsafen.android.internal.abr

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import com.valsafen.android.internal.player.media3.Media3ContentPlayer

/**
 * The ABR settings of one player. The load control reads [targetBuffer]; a new [abrStrategy] is
 * pushed to the player's track selection at once.
 */
internal class AbrImpl(
    private val player: Media3ContentPlayer? = null,
    config: AbrConfig = AbrConfig(),
) : Abr {
    override var targetBuffer: Int = config.targetBuffer

    override var abrStrategy: AbrStrategyConfiguration = config.abrStrategy
        set(value) {
            field = value
            player?.updateTrackSelection()
        }
}
