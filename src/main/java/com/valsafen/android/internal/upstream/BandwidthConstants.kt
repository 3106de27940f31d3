/*
 * Holds the storage key, the one-hour age limit for stored bandwidth and the ten-second gap
 * between writes.
 */
package com.valsafen.android.internal.upstream

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds

internal object BandwidthConstants {
    const val sessionStorageProperty = "valsafen-stored-network-info-v2"

    val bandwidthValidityDuration = 1.hours
    val writeThrottleInterval = 10.seconds
}
