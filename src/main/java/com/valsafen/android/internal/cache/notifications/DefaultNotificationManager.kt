package com.valsafen.android.internal.cache.notifications

import app.res.ResourceIds
import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.os.Build
import com.valsafen.android.api.cache.CacheNotificationsBuilder
import t.i
import t.j_2
import t.k_2
import t.u_2

class DefaultNotificationManager(
        context: Context,
        notificationBuilder: CacheNotificationsBuilder
) : TheoNotificationManager {

    private val notificationManagerCompat: u_2 = u_2(context)
    private val notificationChannel: k_2?

    init {
        val channelBuilder = j_2().apply {
            a.b = context.getString(ResourceIds.theo_cache_notifications_channel_name)
            a.d = context.getString(ResourceIds.theo_cache_notifications_channel_description)
        }
        // When the builder returns null, no channel is registered and getChannelId falls back to
        // CACHE_CHANNEL_ID.
        val channel: k_2? = notificationBuilder.createNotificationChannel(channelBuilder)?.a
        if (channel != null) {
            // Register the channel with the system on Android O and above
            val sdkInt = Build.VERSION.SDK_INT
            var platformChannel: NotificationChannel? = null
            // NotificationChannel exists only from API 26; on older versions the channel data is
            // kept but nothing is registered.
            if (sdkInt >= 26) {
                platformChannel = i.b(channel.c, channel.a, channel.b)
                i.h(platformChannel, channel.d)
                i.i(platformChannel)
                i.n(platformChannel)
                i.o(platformChannel, channel.e, channel.f)
                i.d(platformChannel)
                i.k(platformChannel)
                i.q(platformChannel)
                i.e(platformChannel)
            }
            if (sdkInt >= 26) {
                i.c(notificationManagerCompat.b, platformChannel)
            }
        }
        notificationChannel = channel
    }

    override fun getChannelId() = notificationChannel?.a ?: CACHE_CHANNEL_ID

    override fun notify(notificationId: Int, notification: Notification) {
        // Notifications are keyed by tag and id together, so cancel must pass the same tag as
        // notify or it will not remove them.
        notificationManagerCompat.a(VALSAFEN_MEDIA_DOWNLOADER, notificationId, notification)
    }

    override fun cancel(notificationId: Int) {
        notificationManagerCompat.b.cancel(VALSAFEN_MEDIA_DOWNLOADER, notificationId)
    }

    companion object {
        private const val VALSAFEN_MEDIA_DOWNLOADER = "com.valsafen.android"
        private const val CACHE_CHANNEL_ID = "valsafen_mediadownloader"
    }
}
