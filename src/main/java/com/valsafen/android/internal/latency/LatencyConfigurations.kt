@file:JvmName("LatencyFactory")

package com.valsafen.android.internal.latency

import com.valsafen.android.api.latency.LatencyConfiguration

/**
 * HESP plays about a second behind the live point and may drift from 0.8 s to 3 s.
 */
val DEFAULT_HESP_LATENCY_CONFIGURATION by lazy { create() }

internal fun create() = LatencyConfiguration(
    targetOffset = 1.0,
    minimumOffset = 0.8,
    maximumOffset = 3.0,
    minimumPlaybackRate = 0.92,
    maximumPlaybackRate = 1.08,
)
