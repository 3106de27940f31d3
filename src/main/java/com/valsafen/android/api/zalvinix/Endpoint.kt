package com.valsafen.android.api.zalvinix

import java.io.Serializable

/**
 * One way to play a ZalviNix channel. Endpoints of a lower [priority] are tried first; within a
 * priority one is picked at random by [weight].
 *
 * @property dvrWindow the seekable window behind the live point, in seconds.
 * @property targetLatency in seconds.
 */
data class Endpoint(
    val hespSrc: String?,
    val millicastSrc: EndpointMillicastSource?,
    val hlsSrc: String?,
    val dvrWindow: Int?,
    val cdn: String?,
    val adSrc: String?,
    val daiAssetKey: String?,
    val weight: Int,
    val priority: Int,
    val contentProtection: ContentProtectionConfiguration?,
    val targetLatency: Double?
) : Serializable
