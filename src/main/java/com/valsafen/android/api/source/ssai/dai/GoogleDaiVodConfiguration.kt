/*
 * A video-on-demand Google DAI stream: availabilityType is always VOD, and contentSourceID with
 * videoID identify the content.
 */
package com.valsafen.android.api.source.ssai.dai

import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.ssai.StreamType

class GoogleDaiVodConfiguration @JvmOverloads constructor(
    val contentSourceID: String = "",
    val videoID: String = "",
    apiKey: String? = null
) : GoogleDaiConfiguration(StreamType.VOD, apiKey)
