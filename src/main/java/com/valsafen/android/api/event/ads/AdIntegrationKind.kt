package com.valsafen.android.api.event.ads

/**
 * The integration that serves an ad.
 */
enum class AdIntegrationKind {
    THEO_ADS
}
