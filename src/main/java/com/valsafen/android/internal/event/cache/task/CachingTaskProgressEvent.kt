/*
 * Caching-task event carrying a CacheProgress value; its type is fixed to
 * CachingTaskEventTypes.PROGRESS, which dispatch keys on.
 */
package com.valsafen.android.internal.event.cache.task

import com.valsafen.android.internal.cache.CacheProgress
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class CachingTaskProgressEvent(date: Date, val progress: CacheProgress) :
    BaseEvent<CachingTaskProgressEvent>(CachingTaskEventTypes.PROGRESS, date)
