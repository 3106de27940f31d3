package com.valsafen.android.internal.cache

import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.internal.timerange.InternalTimeRanges
import java.io.Serializable

/**
 * The progress of a caching task as last reported by its source cacher; stored with the task so a
 * restored task shows it before its cacher reports again.
 */
class CacheProgress(
    var status: CachingTaskStatus = CachingTaskStatus.IDLE,
    var duration: Double = -1.0,
    var bytes: Long = -1,
    var bytesCached: Long = 0,
    var cached: InternalTimeRanges = InternalTimeRanges.empty(),
    var secondsCached: Double = 0.0,
    var percentageCached: Double = 0.0
) : Serializable
