/*
 * Builds and posts Android notifications for caching tasks: one progress notification per task, a
 * group summary, and a status notification when a task leaves loading. Each notification is first
 * configured with default content, then handed to the CacheNotificationsBuilder, which can change
 * it. For progress and status it can also return null to suppress it. Posting and cancelling go
 * through TheoNotificationManager using ids stored on the task. Those ids come from
 * generateNotificationId, which persists a counter in shared preferences, while the summary uses a
 * fixed id.
 */
package com.valsafen.android.internal.cache.notifications

import android.app.Notification
import android.content.Context
import android.content.SharedPreferences
import app.res.DrawableIds
import app.res.R
import app.res.ResourceIds
import com.valsafen.android.api.cache.CacheNotificationsBuilder
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskStatus
import androidx.core.app.NotificationCompat
import kotlin.math.roundToInt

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
        // A fraction is turned into a whole percent. For example, 0.426 becomes 42.6, which rounds
        // to 43. roundToInt throws for NaN.
        val progressPercent = (task.percentageCached * 100).roundToInt()
        val userNotificationsBuilder = NotificationCompat.Builder(context, notificationManager.getChannelId()).apply {
            setSmallIcon(DrawableIds.ic_stat_cloud_download)
            // Title and text
            setContentTitle(context.getString(ResourceIds.theo_download_progress_title))
            setContentText(context.getString(ResourceIds.theo_download_status_percentage, progressPercent))
            // Progress maximum and current value
            setProgress(100, progressPercent, false)
            // Notification flags 2 (ongoing) and 8 (only alert once)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setShowWhen(false)
            // Sorting by task id orders progress notifications within the group.
            setSortKey(task.id)
            // Sharing the group key with the summary lets Android bundle all progress
            // notifications under it.
            setGroup(PROGRESS_GROUP_KEY)
        }
        // A null builder result means no progress notification, and onProgress then posts nothing.
        val builtNotification = notificationBuilder.createProgressNotificationBuilder(task, userNotificationsBuilder)
        return builtNotification?.build()
    }

    override fun onProgress(task: CachingTask) {
        // Update Progress
        createProgressNotification(task)?.run {
            // Throws NullPointerException if the task has no progress notification id. The same id
            // replaces the earlier notification on each update.
            notificationManager.notify(task.progressNotificationId!!, this)
        }
    }

    override fun clearProgressNotification(task: CachingTask) {
        notificationManager.cancel(task.progressNotificationId!!)
    }

    override fun createSummaryNotification(size: Int): Notification {
        val userNotificationsBuilder = NotificationCompat.Builder(context, notificationManager.getChannelId()).apply {
            setSmallIcon(DrawableIds.ic_stat_cloud_download)
            // size picks the plural form and also fills the count. For example, 3 selects the
            // "other" form showing 3.
            setContentTitle(context.resources.getQuantityString(
                    R.plurals.theo_downloads_in_progress,
                    size,
                    size)
            )
            // Notification flags 2 (ongoing) and 8 (only alert once)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setGroup(PROGRESS_GROUP_KEY)
            setGroupSummary(true)
            setShowWhen(false)
            // Only the summary alerts, so new child notifications stay silent.
            setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
        }
        // Unlike progress and status, the summary builder result is not nullable.
        return notificationBuilder
                .createSummaryNotificationBuilder(size, userNotificationsBuilder)
                .build()
    }

    override fun clearStatusNotification(task: CachingTask) {
        notificationManager.cancel(task.statusNotificationId!!)
    }

    override fun onTaskStatusChange(task: CachingTask) {
        // LOADING tasks are covered by progress notifications, so no status notification is made
        // for them. Nothing here clears the progress notification.
        if (task.status != CachingTaskStatus.LOADING) {
            // Update Status
            val userNotificationsBuilder = NotificationCompat.Builder(context, notificationManager.getChannelId()).apply {
                // Only ERROR gets the error icon; IDLE (paused) shares the done icon with DONE.
                setSmallIcon(when (task.status) {
                    CachingTaskStatus.ERROR -> DrawableIds.ic_stat_error
                    else -> DrawableIds.ic_stat_cloud_done
                })
                // Statuses other than DONE, ERROR and IDLE get the default title.
                setContentTitle(when (task.status) {
                    CachingTaskStatus.DONE -> context.getString(ResourceIds.theo_download_finished_status_title)
                    CachingTaskStatus.ERROR -> context.getString(ResourceIds.theo_download_failed_status_title)
                    CachingTaskStatus.IDLE -> context.getString(ResourceIds.theo_download_paused_status_title)
                    else -> context.getString(ResourceIds.theo_download_default_status_title)
                })
                // Clear notification flag 2 (ongoing)
                setOngoing(false)
            }
            notificationBuilder.createStatusNotificationBuilder(task, userNotificationsBuilder)?.run {
                // The status id is separate from the progress id, so both notifications can be
                // shown at once.
                notificationManager.notify(task.statusNotificationId!!, this.build())
            }
        }
    }

    /**
     * Returns the next notification id stored in the shared preferences.
     * The result is thread safe (decorated with synchronized block).
     */
    @Synchronized
    override fun generateNotificationId(): Int {
        // The first call returns 556 and stores 557. Later calls continue from the stored value,
        // even across restarts.
        val nextId = sharedPref.getInt(NEXT_NOTIFICATION_ID_KEY, NOTIFICATION_ID_INITIALIZER)

        // Preemptively increment nextId and store it in share pref for next call
        sharedPref.edit().apply {
            putInt(NEXT_NOTIFICATION_ID_KEY, nextId + 1)
            // apply writes to disk asynchronously, but the in-memory value updates at once, so the
            // next locked call reads the incremented id.
            apply()
        }

        return nextId
    }

    /**
     * Every task shares this one summary id, so reposting replaces the summary rather than adding
     * one.
     */
    override fun getSummaryNotificationId() = NOTIFICATION_ID_SUMMARY

    companion object {

        private const val NEXT_NOTIFICATION_ID_KEY = "nextNotificationId"

        /**
         * Starts above the summary id so generated ids do not reuse it.
         */
        private const val NOTIFICATION_ID_INITIALIZER = 556

        private const val NOTIFICATION_ID_SUMMARY = 555

        /**
         * Group key that ties progress notifications to the summary.
         */
        private const val PROGRESS_GROUP_KEY = "com.valsafen.android.internal.cache.notifications.progress"

    }
}
