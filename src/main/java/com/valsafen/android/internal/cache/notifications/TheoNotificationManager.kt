package com.valsafen.android.internal.cache.notifications

import android.app.Notification

/**
 * Posts and cancels the cache's notifications on its channel.
 */
interface TheoNotificationManager {
    fun getChannelId(): String

    fun notify(notificationId: Int, notification: Notification)

    fun cancel(notificationId: Int)
}
