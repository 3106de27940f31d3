/*
 * Converts a Publication into a Distribution: a null deleted becomes false, and targetLatency and
 * parameters are always null.
 */
package com.valsafen.android.internal.zalvinix.model.channel

import com.valsafen.android.api.zalvinix.Endpoint

internal fun Publication.mapToDistribution(): Distribution = Distribution(
    id = this.id,
    name = this.name,
    deleted = this.deleted ?: false,
    targetLatency = null,
    maxMobileBitrate = this.maxMobileBitrate,
    endpoints = this.endpoints.map {
        // Each EndpointConfig becomes one Endpoint in the same order, and the null arguments and
        // the 1 are identical for every endpoint.
        Endpoint(
            it.src,
            it.millicastSrc,
            it.hlsSrc,
            it.dvrWindow,
            null,
            null,
            null,
            it.weight,
            1,
            it.contentProtection,
            null,
        )
    },
    parameters = null
)
