/*
 * Endpoint kinds, parsed by Gson from the strings named in SerializedName.
 */
package com.valsafen.android.internal.zalvinix.model.channel

import com.google.gson.annotations.SerializedName

internal enum class EndpointType {
    @SerializedName("theo.live")
    THEO_LIVE,

    @SerializedName("hls")
    HLS,
}
