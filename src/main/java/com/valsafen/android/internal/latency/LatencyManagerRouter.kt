package com.valsafen.android.internal.latency

import com.valsafen.android.api.latency.LatencyManager

/**
 * The latency manager a routing player hands out; it stands for the one of its current player.
 */
internal class LatencyManagerRouter(private var currentContext: LatencyManager) : LatencyManager {
    fun setCurrentContext(latencyManager: LatencyManager) {
        currentContext = latencyManager
    }
}
