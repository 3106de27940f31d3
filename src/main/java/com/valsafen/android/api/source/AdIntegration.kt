package com.valsafen.android.api.source

/**
 * The ad system an [addescription.AdDescription] is for.
 */
enum class AdIntegration {
    THEO_ADS
}
