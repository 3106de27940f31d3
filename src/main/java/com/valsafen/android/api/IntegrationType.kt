package com.valsafen.android.api

/**
 * The kinds of integration a player can hold.
 */
enum class IntegrationType {
    GOOGLE_IMA,
    GOOGLE_DAI,
    ANALYTICS,
    AWS_MEDIATAILOR,
    THEO_ADS,
    MEDIA3,
    MILLICAST,
    THEO_LIVE,
    DVR,
    CAST
}
