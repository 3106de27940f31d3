/*
 * Channel model for a publication, including its mode and customization, convertible to a
 * Distribution through mapToDistribution.
 */
package com.valsafen.android.internal.zalvinix.model.channel

import com.valsafen.android.api.player.zalvinix.Channel

internal data class Publication(
    override val id: String,
    override val name: String,
    val mode: PublicationMode,
    val deleted: Boolean?,
    val endpoints: List<EndpointConfig>,
    val insights: ChannelInsights?,
    val maxMobileBitrate: Int?,
    val customization: PublicationCustomization?,
) : Channel {
    /**
     * Only the first endpoint's src is used, and hlsSrc is ignored here, unlike in Distribution;
     * this is null when endpoints is empty.
     */
    override val url: String?
        get() = endpoints.firstOrNull()?.src
}
