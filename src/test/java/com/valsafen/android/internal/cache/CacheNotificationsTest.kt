/*
 * Drives DefaultCacheNotifier with proxied CachingTask objects and reads back what Robolectric's
 * NotificationManager shadow holds. Making the notifier creates the valsafen_mediadownloader
 * channel. Progress is then posted under the task's progress notification id and status changes
 * under its status notification id, both with the same tag, and clearing removes the progress one.
 * The summary text and the id counter are checked last.
 */
package com.valsafen.android.internal.cache

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.res.DrawableIds
import com.valsafen.android.api.cache.CacheNotificationsBuilder
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.internal.cache.notifications.DefaultCacheNotifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CacheNotificationsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    /**
     * A reflection proxy answers the five getters below by method name; any other call returns
     * null, which throws for a method with a primitive return type.
     */
    private fun task(status: CachingTaskStatus) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(CachingTask::class.java)
    ) { _, method, _ ->
        when (method.name) {
            "getId" -> "task"
            "getStatus" -> status
            "getPercentageCached" -> 0.42
            "getProgressNotificationId" -> 600
            "getStatusNotificationId" -> 601
            else -> null
        }
    } as CachingTask

    private fun posted(id: Int): Notification = shadowOf(manager).getNotification("com.valsafen.android", id)

    @Test
    fun progressStatusAndSummaryArePostedOnTheChannel() {
        // The builder overrides nothing, so the builder's own default methods apply.
        val notifier = DefaultCacheNotifier(context, object : CacheNotificationsBuilder {})
        assertEquals("Downloads", manager.getNotificationChannel("valsafen_mediadownloader").name)

        notifier.onProgress(task(CachingTaskStatus.LOADING))
        val progress = posted(600)
        assertEquals("Downloading", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // percentageCached 0.42 becomes the text 42% and a progress value of 42.
        assertEquals("42%", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(42, progress.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals("valsafen_mediadownloader", progress.channelId)

        notifier.onTaskStatusChange(task(CachingTaskStatus.ERROR))
        assertEquals("Download failed", posted(601).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(DrawableIds.ic_stat_error, posted(601).smallIcon.resId)
        // The status notification keeps id 601 and is replaced in place, so its title now reads
        // Download complete.
        notifier.onTaskStatusChange(task(CachingTaskStatus.DONE))
        assertEquals("Download complete", posted(601).extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        val summary = notifier.createSummaryNotification(2)
        assertEquals("2 downloads in progress", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(555, notifier.getSummaryNotificationId())
        // Ids count up by one from the summary id: 555, then 556 and 557.
        assertEquals(listOf(556, 557), listOf(notifier.generateNotificationId(), notifier.generateNotificationId()))

        notifier.clearProgressNotification(task(CachingTaskStatus.DONE))
        // The progress notification with id 600 is cancelled under the same tag.
        assertNull(shadowOf(manager).getNotification("com.valsafen.android", 600))
    }
}
