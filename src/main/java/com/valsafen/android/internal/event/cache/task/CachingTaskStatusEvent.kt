/*
 * Caching-task event carrying a CachingTaskStatus; its type is fixed to
 * CachingTaskEventTypes.STATE_CHANGE, named "statechange".
 */
package com.valsafen.android.internal.event.cache.task

import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class CachingTaskStatusEvent(date: Date, val status: CachingTaskStatus) :
    BaseEvent<CachingTaskStatusEvent>(CachingTaskEventTypes.STATE_CHANGE, date)
