/*
 * Channel model whose url is derived from its endpoints list, with the deleted flag, latency,
 * bitrate and optional parameters kept alongside.
 */
package com.valsafen.android.internal.zalvinix.model.channel

import com.valsafen.android.api.player.zalvinix.Channel
import com.valsafen.android.api.zalvinix.Endpoint

internal data class Distribution(
    override val id: String,
    override val name: String,
    val deleted: Boolean,
    val targetLatency: Double?,
    val maxMobileBitrate: Int?,
    val endpoints: List<Endpoint>,
    val parameters: Map<String, String>?,
) : Channel {
    /**
     * Only the first endpoint is consulted, so this is null when endpoints is empty or that
     * endpoint has neither source.
     */
    override val url: String?
        get() = endpoints.firstOrNull()?.run {
            // Prefer the HESP source, fall back to the HLS source.
            hespSrc ?: hlsSrc
        }
}
