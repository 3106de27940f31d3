package com.valsafen.android.api.latency

/**
 * Keeps a live stream at the latency of its [LatencyConfiguration].
 */
interface LatencyManager
