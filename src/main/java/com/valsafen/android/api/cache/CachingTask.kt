package com.valsafen.android.api.cache

import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.timerange.TimeRanges

/**
 * The caching of one source.
 *
 * @property duration of the source, in seconds.
 * @property bytes the estimated size of what is to be cached.
 * @property percentageCached from 0 to 1.
 */
interface CachingTask {
    val id: String
    val source: SourceDescription
    val parameters: CachingParameters
    val status: CachingTaskStatus
    val error: CachingTaskError?
    val duration: Double
    val bytes: Long
    val bytesCached: Long
    val cached: TimeRanges
    val secondsCached: Double
    val percentageCached: Double
    /** The ids of the task's notifications, once it has them. */
    val progressNotificationId: Int?
    val statusNotificationId: Int?

    fun license(): CachingTaskLicense

    fun start()

    fun pause()

    /** Stops the task and deletes its data. */
    fun remove()
}
