/*
 * Keeps the tasks in memory in step with the stored task collection. On construction it makes the
 * DRM repository and rebuilds one task for each stored entry; createTask makes a new task and
 * stores its entry. Every task, restored or new, goes through addTask, which sets this object as
 * the task's listener and wires its progress and status events to the notifier. Tasks call back
 * onUpdateTask to store a new entry and onRemoveTask to leave the list, the storage and their
 * notifications.
 */
package com.valsafen.android.internal.cache

import android.content.Context
import com.valsafen.android.api.cache.Cache
import com.valsafen.android.api.cache.CacheNotificationsBuilder
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskList
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.cache.media3.ExoSourceCacher
import com.valsafen.android.internal.cache.model.SourceEntry
import com.valsafen.android.internal.cache.model.collection.CachingTaskCollection
import com.valsafen.android.internal.cache.notifications.CacheNotifier
import com.valsafen.android.internal.cache.notifications.DefaultCacheNotifier
import com.valsafen.android.internal.event.cache.task.CachingTaskEventTypes
import com.valsafen.android.internal.network.NetworkClient
import kotlinx.coroutines.runBlocking
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The cache: its tasks, stored so they are restored when the application starts again, and the
 * notifications of their progress and status.
 */
internal class CacheImpl(private val context: Context) : Cache, CachingTaskImpl.Listener {
    private val network = NetworkClient(context)
    /**
     * Order matters: the registry returns the first factory whose canCacheSource accepts, so the
     * ExoSourceCacher factory is asked before the FileSourceCacher one.
     */
    private val sourceCacherRegistry = SourceCacherRegistry(listOf(ExoSourceCacher.Factory, FileSourceCacher.Factory))
    private val collection = CachingTaskCollection(CacheDirectoryProvider.getCacheDirectory(context))
    /**
     * Copy-on-write, so iterating tasks walks a snapshot and does not fail when a task is added or
     * removed meanwhile.
     */
    private val taskList = CopyOnWriteArrayList<CachingTaskImpl>()

    val notifier: CacheNotifier = DefaultCacheNotifier(context, object : CacheNotificationsBuilder {})

    override val tasks: CachingTaskList = object : CachingTaskList {
        override fun iterator(): Iterator<CachingTask> = taskList.iterator()
    }

    init {
        // Made before any task exists, so CacheRepository.getInstance is non-null from here on.
        CacheRepository.createInstance(context)
        // The tasks of earlier runs, with their last progress.
        runBlocking { collection.getAll() }.forEach {
            // A restored task keeps its stored id and progress; its entry is already stored, so it
            // is not added to the collection again.
            addTask(it.id, it.sourceDescription, it.parameters, it.progress)
        }
    }

    override fun createTask(source: SourceDescription, parameters: CachingParameters): CachingTask {
        // A new task gets a random UUID as its id and empty progress.
        val task = addTask(UUID.randomUUID().toString(), source, parameters, CacheProgress())
        // The id is passed as both of the entry's first two arguments; onRemoveTask later removes
        // the entry by that id as key.
        collection.add(SourceEntry(task.id, task.id, source, parameters, task.progress))
        return task
    }

    /**
     * Null when no task has the id, e.g. an intent for a task already removed.
     */
    fun getTask(id: String): CachingTaskImpl? = taskList.firstOrNull { it.id == id }

    private fun addTask(
        id: String,
        source: SourceDescription,
        parameters: CachingParameters,
        progress: CacheProgress
    ): CachingTaskImpl {
        val task = CachingTaskImpl(id, source, parameters, progress, context, network, sourceCacherRegistry)
        task.setListener(this)
        // Each task takes two fresh ids from the notifier.
        task.initializeNotificationIds(notifier.generateNotificationId(), notifier.generateNotificationId())
        task.addEventListener(CachingTaskEventTypes.PROGRESS) { notifier.onProgress(task) }
        task.addEventListener(CachingTaskEventTypes.STATE_CHANGE) {
            // The progress notification stays only while the task is LOADING; it is cleared before
            // the status notification is updated.
            if (it.status != CachingTaskStatus.LOADING) {
                notifier.clearProgressNotification(task)
            }
            notifier.onTaskStatusChange(task)
        }
        taskList.add(task)
        return task
    }

    override fun onRemoveTask(cachingTask: CachingTaskImpl) {
        // Removal undoes addTask and createTask: the list, the stored entry, then both
        // notifications.
        taskList.remove(cachingTask)
        collection.removeEntryWithKey(cachingTask.id)
        notifier.clearProgressNotification(cachingTask)
        notifier.clearStatusNotification(cachingTask)
    }

    override fun onUpdateTask(cachingTask: CachingTaskImpl, entry: SourceEntry) {
        // The task builds the entry itself; it is stored as given.
        collection.add(entry)
    }
}
