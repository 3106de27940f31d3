package com.valsafen.android.internal.cache.notifications

import android.app.Notification
import com.valsafen.android.api.cache.CachingTask

/**
 * Shows the progress and status of caching tasks, and the summary of the tasks in progress, as
 * notifications.
 */
interface CacheNotifier {
    fun createProgressNotification(task: CachingTask): Notification?

    fun onProgress(task: CachingTask)

    fun clearProgressNotification(task: CachingTask)

    fun createSummaryNotification(size: Int): Notification

    fun clearStatusNotification(task: CachingTask)

    fun onTaskStatusChange(task: CachingTask)

    fun generateNotificationId(): Int

    fun getSummaryNotificationId(): Int
}
