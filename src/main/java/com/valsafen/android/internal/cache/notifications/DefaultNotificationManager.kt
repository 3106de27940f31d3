/*
 * Creates the cache notification channel once, at construction. The CacheNotificationsBuilder can
 * customise the channel or drop it. Notifications are then posted and cancelled under one fixed
 * tag through NotificationManagerCompat. getChannelId supplies the channel that notification
 * builders must target.
 */
package com.valsafen.android.internal.cache.notifications

import app.res.ResourceIds
import android.app.Notification
import android.content.Context
import com.valsafen.android.api.cache.CacheNotificationsBuilder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

class DefaultNotificationManager(
        context: Context,
        notificationBuilder: CacheNotificationsBuilder
) : TheoNotificationManager {

    private val notificationManagerCompat: NotificationManagerCompat = NotificationManagerCompat.from(context)
    private val notificationChannel: NotificationChannelCompat?

    init {
        val channelBuilder = NotificationChannelCompat.Builder(CACHE_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).apply {
            setName(context.getString(ResourceIds.theo_cache_notifications_channel_name))
            setDescription(context.getString(ResourceIds.theo_cache_notifications_channel_description))
        }
        // A null result from the builder means no channel is registered.
        val channel: NotificationChannelCompat? = notificationBuilder.createNotificationChannel(channelBuilder)?.build()
        if (channel != null) {
            // Register the channel with the system on Android O and above; older versions have no
            // channels.
            notificationManagerCompat.createNotificationChannel(channel)
        }
        notificationChannel = channel
    }

    /**
     * Falls back to the default id when no channel was built.
     */
    override fun getChannelId() = notificationChannel?.id ?: CACHE_CHANNEL_ID

    override fun notify(notificationId: Int, notification: Notification) {
        // A notification is identified by tag plus id, so cancel must use the same tag.
        notificationManagerCompat.notify(VALSAFEN_MEDIA_DOWNLOADER, notificationId, notification)
    }

    override fun cancel(notificationId: Int) {
        notificationManagerCompat.cancel(VALSAFEN_MEDIA_DOWNLOADER, notificationId)
    }

    companion object {
        private const val VALSAFEN_MEDIA_DOWNLOADER = "com.valsafen.android"
        private const val CACHE_CHANNEL_ID = "valsafen_mediadownloader"
    }
}
