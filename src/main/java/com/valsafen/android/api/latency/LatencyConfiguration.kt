package com.valsafen.android.api.latency

import java.io.Serializable

/**
 * Live latency targets: offsets from the live point in seconds, and the playback rates the player
 * may use to reach them.
 */
data class LatencyConfiguration(
    val targetOffset: Double,
    val minimumOffset: Double,
    val maximumOffset: Double,
    val minimumPlaybackRate: Double,
    val maximumPlaybackRate: Double
) : Serializable
