package com.valsafen.android.api.cache

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat

/**
 * Lets the application shape the notifications of caching tasks. Each method gets the builder the
 * SDK prepared and returns the one to use; returning null leaves that notification out. By default
 * the prepared builder is used as it is.
 */
interface CacheNotificationsBuilder {
    fun createNotificationChannel(builder: NotificationChannelCompat.Builder): NotificationChannelCompat.Builder? = builder

    fun createProgressNotificationBuilder(task: CachingTask, builder: NotificationCompat.Builder): NotificationCompat.Builder? = builder

    fun createStatusNotificationBuilder(task: CachingTask, builder: NotificationCompat.Builder): NotificationCompat.Builder? = builder

    /** The summary of the [size] tasks in progress. */
    fun createSummaryNotificationBuilder(size: Int, builder: NotificationCompat.Builder): NotificationCompat.Builder = builder
}
