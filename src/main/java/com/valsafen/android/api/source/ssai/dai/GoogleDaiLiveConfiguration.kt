/*
 * A live Google DAI stream: availabilityType is always LIVE, and assetKey and apiKey are passed on
 * as given.
 */
package com.valsafen.android.api.source.ssai.dai

import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.ssai.StreamType

class GoogleDaiLiveConfiguration @JvmOverloads constructor(
    val assetKey: String = "",
    apiKey: String? = null
) : GoogleDaiConfiguration(StreamType.LIVE, apiKey)
