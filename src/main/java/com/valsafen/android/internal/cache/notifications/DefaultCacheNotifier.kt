package com.valsafen.android.internal.cache.notifications

import android.app.Notification
import android.content.Context
import android.content.SharedPreferences
import app.res.DrawableIds
import res.PluralIds
import app.res.ResourceIds
import com.valsafen.android.api.cache.CacheNotificationsBuilder
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskStatus
import t.m_2
import kotlin.math.roundToInt

/**
 * The preferences and notification manager default to ones built from the context; passing others
 * replaces both.
 */
class DefaultCacheNotifier(
        private val context: Context,
        private val notificationBuilder: CacheNotificationsBuilder,
        private val sharedPref: SharedPreferences = context.getSharedPreferences(
                context.resources.getString(ResourceIds.cache_pref_key),
                Context.MODE_PRIVATE
        ),
        private val notificationManager: TheoNotificationManager = DefaultNotificationManager(context, notificationBuilder),
) : CacheNotifier {

    override fun createProgressNotification(task: CachingTask): Notification? {
        // A fraction becomes a whole percent, e.g. 0.456 -> 46. roundToInt throws if
        // percentageCached is NaN.
        val progressPercent = (task.percentageCached * 100).roundToInt()
        val userNotificationsBuilder = m_2(context, notificationManager.getChannelId()).apply {
            B.icon = DrawableIds.ic_stat_cloud_download
            // Title and text
            e = m_2.b(context.getString(ResourceIds.theo_download_progress_title))
            f = m_2.b(context.getString(ResourceIds.theo_download_status_percentage, progressPercent))
            // Progress maximum and current value
            n = 100
            o = progressPercent
            // Notification flags 2 (ongoing) and 8 (only alert once)
            c(2, true)
            c(8, true)
            j = false
            r = task.id
            p = PROGRESS_GROUP_KEY
        }
        // A null builder means no progress notification, so onProgress then posts nothing.
        val builtNotification = notificationBuilder.createProgressNotificationBuilder(task, userNotificationsBuilder)
        return builtNotification?.a()
    }

    override fun onProgress(task: CachingTask) {
        // Update Progress
        createProgressNotification(task)?.run {
            // progressNotificationId must be assigned before progress is reported, or this throws
            // NullPointerException.
            notificationManager.notify(task.progressNotificationId!!, this)
        }
    }

    override fun clearProgressNotification(task: CachingTask) {
        // Throws NullPointerException if the task never got a progress notification id.
        notificationManager.cancel(task.progressNotificationId!!)
    }

    override fun createSummaryNotification(size: Int): Notification {
        val userNotificationsBuilder = m_2(context, notificationManager.getChannelId()).apply {
            B.icon = DrawableIds.ic_stat_cloud_download
            // size is passed twice: once to pick the plural form, once as the format argument.
            e = m_2.b(context.resources.getQuantityString(
                    PluralIds.theo_downloads_in_progress,
                    size,
                    size)
            )
            // Notification flags 2 (ongoing) and 8 (only alert once)
            c(2, true)
            c(8, true)
            p = PROGRESS_GROUP_KEY
            q = true
            j = false
            z = 1
        }
        return notificationBuilder
                .createSummaryNotificationBuilder(size, userNotificationsBuilder)
                .a()
    }

    override fun clearStatusNotification(task: CachingTask) {
        // Throws NullPointerException if the task never got a status notification id.
        notificationManager.cancel(task.statusNotificationId!!)
    }

    override fun onTaskStatusChange(task: CachingTask) {
        // LOADING produces no status notification; while loading, only onProgress updates the
        // user.
        if (task.status != CachingTaskStatus.LOADING) {
            // Update Status
            val userNotificationsBuilder = m_2(context, notificationManager.getChannelId()).apply {
                // Only FAILED gets the error icon; STOPPED and PAUSED share the done icon with
                // FINISHED.
                B.icon = when (task.status) {
                    CachingTaskStatus.FAILED -> DrawableIds.ic_stat_error
                    else -> DrawableIds.ic_stat_cloud_done
                }
                e = m_2.b(when (task.status) {
                    CachingTaskStatus.FINISHED -> context.getString(ResourceIds.theo_download_finished_status_title)
                    CachingTaskStatus.STOPPED -> context.getString(ResourceIds.theo_download_stopped_status_title)
                    CachingTaskStatus.FAILED -> context.getString(ResourceIds.theo_download_failed_status_title)
                    CachingTaskStatus.PAUSED -> context.getString(ResourceIds.theo_download_paused_status_title)
                    else -> context.getString(ResourceIds.theo_download_default_status_title)
                })
                // Clear notification flag 2 (ongoing)
                c(2, false)
            }
            notificationBuilder.createStatusNotificationBuilder(task, userNotificationsBuilder)?.run {
                notificationManager.notify(task.statusNotificationId!!, this.a())
            }
        }
    }

    /**
     * Returns the next notification id stored in the shared preferences.
     * The result is thread safe (decorated with synchronized block).
     */
    @Synchronized
    override fun generateNotificationId(): Int {
        // Ids start at 556, one above the fixed summary id 555, so generated ids stay clear of it
        // while the counter grows.
        val nextId = sharedPref.getInt(NEXT_NOTIFICATION_ID_KEY, NOTIFICATION_ID_INITIALIZER)

        // Preemptively increment nextId and store it in share pref for next call
        sharedPref.edit().apply {
            putInt(NEXT_NOTIFICATION_ID_KEY, nextId + 1)
            // apply() writes to disk asynchronously but updates the in-memory value at once, so
            // the next call reads nextId + 1; @Synchronized keeps two callers from reading the
            // same value.
            apply()
        }

        return nextId
    }

    override fun getSummaryNotificationId() = NOTIFICATION_ID_SUMMARY

    companion object {

        private const val NEXT_NOTIFICATION_ID_KEY = "nextNotificationId"

        private const val NOTIFICATION_ID_INITIALIZER = 556

        private const val NOTIFICATION_ID_SUMMARY = 555

        private const val PROGRESS_GROUP_KEY = "com.valsafen.android.internal.cache.notifications.progress"

    }
}
