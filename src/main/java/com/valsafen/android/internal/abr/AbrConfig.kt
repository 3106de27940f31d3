package com.valsafen.android.internal.abr

import com.valsafen.android.api.abr.AbrStrategyConfiguration

/**
 * The initial ABR settings of a player: a 20 second target buffer and the default strategy.
 */
internal class AbrConfig(
    val targetBuffer: Int = 20,
    val abrStrategy: AbrStrategyConfiguration = AbrStrategyConfiguration.Builder().build(),
)
