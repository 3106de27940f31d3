package com.valsafen.android.internal.event.cache.task

import com.valsafen.android.api.event.EventType

/**
 * The types of the events a caching task dispatches.
 */
object CachingTaskEventTypes {
    @JvmField val PROGRESS = EventType<CachingTaskProgressEvent>("progress")
    @JvmField val STATE_CHANGE = EventType<CachingTaskStatusEvent>("statechange")
    @JvmField val ERROR = EventType<CachingTaskErrorEvent>("error")
}
