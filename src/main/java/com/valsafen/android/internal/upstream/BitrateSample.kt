/*
 * Pairs one bitrate reading with the integer weight it counts for.
 */
package com.valsafen.android.internal.upstream

internal data class BitrateSample(val bitRate: Long, val weight: Int)
