package com.valsafen.android.internal.latency

interface Media3LatencyManagerEventListener {
    /** Called after the player seeked back to its target live offset. */
    fun onLatencyRecoverySeek()
}
