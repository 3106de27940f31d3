/*
 * Per-endpoint settings of a Publication; mapToDistribution copies most of these into an Endpoint,
 * but type and targetLatency are not carried over.
 */
package com.valsafen.android.internal.zalvinix.model.channel

import com.valsafen.android.api.zalvinix.ContentProtectionConfiguration
import com.valsafen.android.api.zalvinix.EndpointMillicastSource

internal data class EndpointConfig(
    val src: String,
    val hlsSrc: String?,
    val millicastSrc: EndpointMillicastSource?,
    val dvrWindow: Int?,
    val type: EndpointType,
    val weight: Int,
    val contentProtection: ContentProtectionConfiguration?,
    val targetLatency: Double?,
)
