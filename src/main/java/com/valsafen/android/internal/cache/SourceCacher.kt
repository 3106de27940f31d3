package com.valsafen.android.internal.cache

import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.timerange.TimeRanges
import java.util.UUID

/**
 * Caches the source of one task and reports its progress to the [EventsListener].
 */
interface SourceCacher {
    /** In seconds; -1 when unknown. */
    val duration: Double
    val bytes: Double
    val bytesCached: Double
    val cached: TimeRanges
    val secondsCached: Double
    val percentageCached: Double

    fun setEventsListener(eventsListener: EventsListener)

    fun init(id: String, source: SourceDescription, parameters: CachingParameters)

    fun start()

    fun pause()

    /** Removes the cached data and the download; eviction is reported when done. */
    fun removeAll()

    /** Removes the cached data only, so the task can be cached again. */
    fun removeFiles()

    fun renew(drmConfiguration: DRMConfiguration?)

    interface EventsListener {
        fun onProgress()

        fun onStateChange(status: CachingTaskStatus)

        fun onError(error: CachingTaskError)

        fun onStartOfflineLicenseCreation()

        fun onOfflineLicenseEvent(keys: List<UUID>, error: CachingTaskError?, isLicenseRenewal: Boolean)

        fun onFinishOfflineLicenseCreation()
    }
}
