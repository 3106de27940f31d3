package com.valsafen.android.api.cache

import com.valsafen.android.api.source.SourceDescription

/**
 * Stores sources on the device for offline playback.
 */
interface Cache {
    /** The caching tasks, including those of earlier runs of the application. */
    val tasks: CachingTaskList

    /** Adds a task that caches [source]; it starts when [CachingTask.start] is called. */
    fun createTask(source: SourceDescription, parameters: CachingParameters): CachingTask
}
