package com.valsafen.android.internal.hesp

import kotlin.time.Duration

/**
 * Receives the timestamps of a HESP "timestamps:v2" event message.
 */
interface TimestampsHandler {
    fun handleTimestamps(aheadTimestamp: Duration, liveTimestamp: Duration, playlistDuration: Duration)
}
