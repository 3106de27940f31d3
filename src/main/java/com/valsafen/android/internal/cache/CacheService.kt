/*
 * Runs caching tasks from intents built by startCaching and pauseCaching, each carrying a task id
 * that onStartCommand looks up in the cache. A start intent shows the summary notification in the
 * foreground, registers one STATE_CHANGE listener for the task and starts it; a pause intent only
 * pauses it. startedTasks maps each tracked task to its listener, so that listener can be removed
 * when the task leaves LOADING or when the service is destroyed. The summary count follows the
 * size of startedTasks.
 */
package com.valsafen.android.internal.cache

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.internal.event.cache.task.CachingTaskEventTypes
import com.valsafen.android.internal.event.cache.task.CachingTaskStatusEvent
import com.valsafen.android.internal.global.ValsaFenGlobalImpl

/**
 * The foreground (data sync) service that runs caching tasks, so caching goes on while the
 * application is in the background. It shows the summary notification while a task is loading
 * and stops once none is.
 */
class CacheService : Service() {
    /**
     * Looked up on each access rather than held by the service.
     */
    private val cache: CacheImpl
        get() = ValsaFenGlobalImpl.getSharedInstance(applicationContext).getCache() as CacheImpl
    private val startedTasks = mutableMapOf<CachingTaskImpl, EventListener<CachingTaskStatusEvent>>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Null when the intent or its extra is missing, or when no task has the id.
        val task = intent?.getStringExtra(EXTRA_TASK_ID)?.let { cache.getTask(it) }
        when (intent?.action) {
            // The summary counts the task being started: with two started, a third start shows 3.
            ACTION_START -> {
                // A service started in the foreground must show its notification at once.
                showSummary(startedTasks.size + 1)
                // One listener per task, so repeated start intents for the same task do not stack
                // listeners.
                if (task != null && task !in startedTasks) {
                    val listener = EventListener<CachingTaskStatusEvent> {
                        // Any status other than LOADING counts as stopped.
                        if (it.status != CachingTaskStatus.LOADING) {
                            onTaskStopped(task)
                        }
                    }
                    startedTasks[task] = listener
                    task.addEventListener(CachingTaskEventTypes.STATE_CHANGE, listener)
                }
                // Started even when already tracked.
                task?.startInternal()
            }
            // Pausing does not untrack the task here; its listener does once the status leaves
            // LOADING.
            ACTION_PAUSE -> task?.pauseInternal()
        }
        // E.g. a start intent with an unknown id: nothing is tracked, so the service stops right
        // after showing the summary.
        if (startedTasks.isEmpty()) {
            stopSelf()
        }
        // Not restarted by the system after being killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The tasks are held by the cache and outlive the service, so their listeners are detached
        // here.
        startedTasks.forEach { (task, listener) -> task.removeEventListener(CachingTaskEventTypes.STATE_CHANGE, listener) }
        startedTasks.clear()
        super.onDestroy()
    }

    /**
     * A task stopped loading: paused, done, failed or evicted. The service stops with the last one.
     */
    private fun onTaskStopped(task: CachingTaskImpl) {
        // remove returns the listener only for a tracked task, so a second call for the same task
        // detaches nothing.
        startedTasks.remove(task)?.let { task.removeEventListener(CachingTaskEventTypes.STATE_CHANGE, it) }
        if (startedTasks.isEmpty()) {
            // Leaves the foreground and removes the summary notification.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            // Updates the summary with the remaining count.
            showSummary(startedTasks.size)
        }
    }

    private fun showSummary(size: Int) {
        val notifier = cache.notifier
        val notification = notifier.createSummaryNotification(size)
        // The foreground service type argument exists from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notifier.getSummaryNotificationId(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(notifier.getSummaryNotificationId(), notification)
        }
    }

    companion object {
        private const val ACTION_START = "com.valsafen.android.cache.START"
        private const val ACTION_PAUSE = "com.valsafen.android.cache.PAUSE"
        private const val EXTRA_TASK_ID = "taskId"

        fun startCaching(context: Context, id: String) {
            // Sent as a foreground service start, as a start intent makes the service call
            // startForeground.
            ContextCompat.startForegroundService(context, createIntent(context, ACTION_START, id))
        }

        fun pauseCaching(context: Context, id: String) {
            // Pausing does not call startForeground, so a plain service start is used.
            context.startService(createIntent(context, ACTION_PAUSE, id))
        }

        private fun createIntent(context: Context, action: String, id: String) =
            Intent(context, CacheService::class.java).setAction(action).putExtra(EXTRA_TASK_ID, id)
    }
}
