package com.valsafen.android.internal.zalvinix.model.channel

/**
 * Only these two endpoint kinds exist; any other has no entry.
 */
internal enum class EndpointType {
    @q3.b_2("theo.live")
    THEO_LIVE,

    @q3.b_2("hls")
    HLS,
}
