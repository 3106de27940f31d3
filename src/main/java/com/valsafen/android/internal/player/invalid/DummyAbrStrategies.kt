/*
 * Lazily builds one default AbrStrategyConfiguration from an unconfigured builder and shares it;
 * the function can also build fresh ones.
 */
package com.valsafen.android.internal.player.invalid

import com.valsafen.android.api.abr.AbrStrategyConfiguration

internal val dummyAbrStrategyConfiguration: AbrStrategyConfiguration by lazy {
    createDummyAbrStrategyConfiguration()
}

fun createDummyAbrStrategyConfiguration() =
    AbrStrategyConfiguration.Builder().build()
