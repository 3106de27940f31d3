package com.valsafen.android.api.timerange

/**
 * An ordered list of time ranges, in seconds.
 */
interface TimeRanges {
    /** The number of ranges. */
    fun length(): Int

    fun getStart(index: Int): Double

    fun getEnd(index: Int): Double
}
