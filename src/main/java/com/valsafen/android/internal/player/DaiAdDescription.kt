/*
 * Ad description holding an optional ad source and asset key, tagged with the THEO_ADS
 * integration.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.source.AdIntegration
import com.valsafen.android.api.source.addescription.AdDescription

class DaiAdDescription(
        val adSrc: String?,
        val daiAssetKey: String?
    ) : AdDescription(AdIntegration.THEO_ADS)
