/*
 * Groups a server clock reading with round-trip time and time-source time, each a Duration.
 */
package com.valsafen.android.internal.hesp

import kotlin.time.Duration

data class ServerTimes(
        val now: Duration,
        val rtt: Duration,
        val timeOnTimeSource: Duration
)
