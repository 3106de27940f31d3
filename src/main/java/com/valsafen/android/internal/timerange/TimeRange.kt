package com.valsafen.android.internal.timerange

/**
 * One range of time in seconds, from start to end; endInclusive tells whether end itself belongs
 * to it.
 */
data class TimeRange(val start: Double, val end: Double, val endInclusive: Boolean = false)
