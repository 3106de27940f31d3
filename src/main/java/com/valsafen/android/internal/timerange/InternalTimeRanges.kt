package com.valsafen.android.internal.timerange

import com.valsafen.android.api.timerange.TimeRanges

/**
 * Time ranges in seconds, ordered by start.
 */
class InternalTimeRanges(ranges: List<TimeRange>) : TimeRanges {

    val ranges: List<TimeRange> = ranges.sortedBy { it.start }

    override fun length(): Int = ranges.size

    override fun getStart(index: Int): Double = ranges[index].start

    override fun getEnd(index: Int): Double = ranges[index].end

    fun isNotEmpty(): Boolean = ranges.isNotEmpty()

    /**
     * The ranges of both, with overlapping or touching ranges merged into one.
     */
    fun union(other: InternalTimeRanges): InternalTimeRanges {
        val merged = ArrayList<TimeRange>()
        for (range in (ranges + other.ranges).sortedBy { it.start }) {
            val last = merged.lastOrNull()
            if (last != null && range.start <= last.end) {
                if (range.end > last.end || (range.end == last.end && range.endInclusive)) {
                    merged[merged.size - 1] = TimeRange(last.start, range.end, range.endInclusive)
                }
            } else {
                merged.add(range)
            }
        }
        return InternalTimeRanges(merged)
    }

    /**
     * Every range moved by offset seconds.
     */
    fun shift(offset: Double): InternalTimeRanges =
        InternalTimeRanges(ranges.map { TimeRange(it.start + offset, it.end + offset, it.endInclusive) })

    /**
     * The time itself when a range holds it, otherwise the nearest range boundary. With no
     * ranges the time is returned as is.
     */
    fun clipToNearest(time: Double): Double {
        var nearest = time
        var distance = Double.MAX_VALUE
        for (range in ranges) {
            if (time >= range.start && time <= range.end) {
                return time
            }
            val boundary = if (time < range.start) range.start else range.end
            if (Math.abs(boundary - time) < distance) {
                distance = Math.abs(boundary - time)
                nearest = boundary
            }
        }
        return nearest
    }

    companion object {
        @JvmStatic
        fun empty(): InternalTimeRanges = InternalTimeRanges(emptyList())
    }
}

/**
 * These ranges as InternalTimeRanges; ranges that already are are returned as they are.
 */
fun TimeRanges.toInternal(): InternalTimeRanges =
    this as? InternalTimeRanges ?: InternalTimeRanges((0 until length()).map { TimeRange(getStart(it), getEnd(it)) })
