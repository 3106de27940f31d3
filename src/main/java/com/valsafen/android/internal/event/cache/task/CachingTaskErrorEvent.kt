/*
 * Caching-task event carrying a CachingTaskError, always typed CachingTaskEventTypes.ERROR, so
 * listeners for ERROR receive it.
 */
package com.valsafen.android.internal.event.cache.task

import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class CachingTaskErrorEvent(date: Date, val error: CachingTaskError) :
    BaseEvent<CachingTaskErrorEvent>(CachingTaskEventTypes.ERROR, date)
