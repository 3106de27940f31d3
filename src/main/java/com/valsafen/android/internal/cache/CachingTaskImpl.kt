/*
 * Runs one caching task by delegating the download to a SourceCacher, then copies its progress
 * into CacheProgress and forwards status, progress and error events to listeners. The Media3
 * ExoSourceCacher always does the work. Any other factory from the registry is used only to delete
 * that implementation's left-over files. Removal takes two phases: `remove` marks the task and, if
 * it is loading, pauses it through CacheService. The later IDLE state or error then calls
 * `finishRemoval`, which deletes the data once and tells the Listener. Offline-license callbacks
 * keep `keyIds` and `offlineSessionCreationStarted` up to date, and renewal is refused while a
 * license is being created.
 */
package com.valsafen.android.internal.cache

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.cache.CachingTaskLicense
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.cache.media3.ExoSourceCacher
import com.valsafen.android.internal.cache.model.SourceEntry
import com.valsafen.android.internal.env.Environment
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.event.cache.task.CachingTaskErrorEvent
import com.valsafen.android.internal.event.cache.task.CachingTaskProgressEvent
import com.valsafen.android.internal.event.cache.task.CachingTaskStatusEvent
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.timerange.toInternal
import com.valsafen.android.internal.util.LoggerImpl
import java.util.Date
import java.util.UUID

/**
 * Wraps the actual caching functionality.
 */
internal class CachingTaskImpl(
    override val id: String,
    override val source: SourceDescription,
    override val parameters: CachingParameters,
    val progress: CacheProgress,
    applicationContext: Context,
    network: NetworkClient,
    sourceCacherRegistry: SourceCacherRegistry
) : EventDispatcher<Any>(), CachingTask, SourceCacher.EventsListener {

    /**
     * Set only by onError and cleared at each start, so it describes the latest failure, if any.
     */
    override var error: CachingTaskError? = null
        private set
    /**
     * Cleared after onRemoveTask, so a removed task sends no further updates.
     */
    private var listener: Listener? = null
    /**
     * True from onStartOfflineLicenseCreation until the creation finishes or fails; while true,
     * renew returns without doing anything.
     */
    private var offlineSessionCreationStarted: Boolean = false
    override var progressNotificationId: Int? = null
        private set
    /**
     * Guards finishRemoval so the data is deleted and the listener notified only once.
     */
    private var removed: Boolean = false
    /**
     * Stays true once remove is called, and changes how IDLE states and errors are handled from
     * then on.
     */
    private var removing: Boolean = false
    override var statusNotificationId: Int? = null
        private set
    /**
     * Collects key ids across the license events of one creation; it is cleared at creation start
     * and finish, on failure, and on removal.
     */
    private val keyIds = mutableListOf<UUID>()

    private val sourceCacher: SourceCacher
    private val license: CachingTaskLicense

    init {
        // With no registered factory, Media3 is used directly and no leftover cleanup happens.
        var sourceCacherFactory: SourceCacherFactory =
            sourceCacherRegistry.getFactory(source, parameters) ?: ExoSourceCacher.Factory
        if (sourceCacherFactory != ExoSourceCacher.Factory) {
            // Remove the left-overs of the other implementation, then continue with the Media3 one.
            val leftoverSourceCacher = sourceCacherFactory.createSourceCacher(
                applicationContext,
                network
            )
            // Throws IllegalStateException if the other factory does not produce a
            // FileSourceCacher, which aborts construction of the task.
            check(leftoverSourceCacher is FileSourceCacher)
            leftoverSourceCacher.apply {
                init(id = id, source = source, parameters = parameters)
                removeFiles()
            }
            sourceCacherFactory = ExoSourceCacher.Factory
        }

        // The events listener is attached before anything can start the cacher, so no progress or
        // state callback is missed.
        sourceCacher = sourceCacherFactory.createSourceCacher(applicationContext, network).apply {
            init(id = id, source = source, parameters = parameters)
            setEventsListener(this@CachingTaskImpl)
        }
        license = CachingTaskLicenseImpl(this)

        // Remove the files if they've ever downloaded but have expired since.
        if (parameters.expirationDate.before(Date())) {
            if (LoggerImpl.isTagEnabled("THEO_Cache")) {
                Log.i("THEO_Cache", "Caching task is expired, removing the files.")
                LoggerImpl.dispatchLog(Log.INFO, "THEO_Cache", "Caching task is expired, removing the files.")
            }
            sourceCacher.removeFiles()
        }
    }

    // region Internal API

    fun notificationIdsInitialized(): Boolean {
        // Both ids are set together by initializeNotificationIds; before that call, both are null.
        return statusNotificationId != null && progressNotificationId != null
    }

    /**
     * Starts the source cacher directly, without going through the [CacheService].
     */
    fun startInternal() {
        sourceCacher.start()
    }

    /**
     * Pauses the source cacher directly, without going through the [CacheService].
     */
    fun pauseInternal() {
        sourceCacher.pause()
    }

    /**
     * Calls the [onRemoveTask] callback once the file removal is complete.
     */
    override fun remove() {
        // Already being removed
        if (removing) {
            return
        }

        removing = true

        // Pause the task properly if it's loading by calling the CacheService.pauseCaching.
        if (progress.status === CachingTaskStatus.LOADING) {
            // The pause goes through CacheService, so removal finishes later, when onStateChange
            // sees IDLE or onError fires while removing.
            pause()

            return
        }

        // Not loading, so the removal can finish right away.
        finishRemoval()
    }

    /**
     * Removes the cached data and notifies the listener, only once.
     */
    fun finishRemoval() {
        // Already removed.
        if (removed) {
            return
        }

        // The flag is set before deleting, so any re-entrant call triggered by the cacher returns
        // at the check above.
        removed = true

        sourceCacher.removeAll()
        // DRM key state is reset only when a CacheRepository instance exists.
        CacheRepository.getInstance()?.let {
            offlineSessionCreationStarted = false
            keyIds.clear()

            it.removeTaskDrmData(id)
        }

        // The listener is dropped after notifying it, so later onProgress or onStateChange calls
        // reach no one.
        listener?.onRemoveTask(this)
        listener = null
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun initializeNotificationIds(statusNotificationId: Int, progressNotificationId: Int) {
        this.statusNotificationId = statusNotificationId
        this.progressNotificationId = progressNotificationId
    }

    fun renew(drmConfiguration: DRMConfiguration?) {
        // Renewal is ignored while an offline license is being created; otherwise the possibly
        // null configuration goes straight to the cacher.
        if (offlineSessionCreationStarted) {
            return
        }

        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            Log.i("THEO_Cache", "Renewing caching task license.")
            LoggerImpl.dispatchLog(Log.INFO, "THEO_Cache", "Renewing caching task license.")
        }

        sourceCacher.renew(drmConfiguration)
    }

    // endregion

    // region CachingTask API

    override val status: CachingTaskStatus
        get() = progress.status
    /**
     * These getters read CacheProgress, which only changes in onProgress and onStateChange, so the
     * values are as fresh as the last callback.
     */
    override val duration: Double
        get() = progress.duration
    override val bytes: Long
        get() = progress.bytes
    override val bytesCached: Long
        get() = progress.bytesCached
    override val cached: TimeRanges
        get() = progress.cached
    override val secondsCached: Double
        get() = progress.secondsCached
    override val percentageCached: Double
        get() = progress.percentageCached

    override fun license(): CachingTaskLicense = license

    override fun start() {
        // The error is cleared before the permission check, so a failed check replaces it with the
        // permission error.
        error = null

        // Ensure the permission is granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From Android 14 on, a missing data-sync foreground-service permission sends the task
            // to ERROR through onError, and the service is never asked to start.
            if (Environment.singleTon.context.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC) == PackageManager.PERMISSION_DENIED) {
                onError(
                    CachingTaskError(
                        ErrorCode.CACHE_SOURCE_ERROR,
                        "Missing `android.permission.FOREGROUND_SERVICE_DATA_SYNC` permission in the application AndroidManifest.xml"
                    )
                )

                return
            }
        }
        CacheService.startCaching(Environment.singleTon.context, id)
    }

    override fun pause() {
        CacheService.pauseCaching(Environment.singleTon.context, id)
    }

    // endregion

    // region SourceCacher.EventsListener

    override fun onProgress() {
        // All fields are copied before the listener and event see the progress, so both observe
        // one consistent snapshot.
        progress.duration = sourceCacher.duration
        progress.bytes = sourceCacher.bytes.toLong()
        progress.bytesCached = sourceCacher.bytesCached.toLong()
        progress.cached = sourceCacher.cached.toInternal()
        progress.secondsCached = sourceCacher.secondsCached
        progress.percentageCached = sourceCacher.percentageCached

        listener?.onUpdateTask(this, SourceEntry(id, id, source, parameters, progress))

        dispatchEvent(CachingTaskProgressEvent(Date(), progress))
    }

    override fun onStateChange(status: CachingTaskStatus) {
        // During removal, IDLE means the pause requested by remove has completed. The removal
        // finishes instead, and the status is neither recorded nor dispatched.
        if (removing && status === CachingTaskStatus.IDLE) {
            finishRemoval()
            return
        }

        // Repeated reports of the same status are dropped, so listeners get one update and one
        // event per real change.
        if (progress.status == status) {
            return
        }

        progress.status = status

        listener?.onUpdateTask(this, SourceEntry(id, id, source, parameters, progress))

        dispatchEventSync(CachingTaskStatusEvent(Date(), status))

        // Listeners are removed only after the EVICTED status event has been sent, so they still
        // receive that event.
        if (status === CachingTaskStatus.EVICTED) {
            removeAllEventListeners()
        }
    }

    override fun onError(error: CachingTaskError) {
        // Finish removal if needed, and don't propagate this error.
        if (removing) {
            finishRemoval()

            return
        }

        this.error = error

        // The status moves to ERROR and its event is dispatched synchronously before the error
        // event itself is queued.
        onStateChange(CachingTaskStatus.ERROR)

        dispatchEvent(CachingTaskErrorEvent(Date(), error))
    }

    override fun onStartOfflineLicenseCreation() {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            Log.v("THEO_Cache", "Caching task license creation started.")
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", "Caching task license creation started.")
        }
        offlineSessionCreationStarted = true
        keyIds.clear()
    }

    override fun onOfflineLicenseEvent(keys: List<UUID>, error: CachingTaskError?, isLicenseRenewal: Boolean) {
        // Offline keys created successfully, proceed
        if (error == null) {
            if (LoggerImpl.isTagEnabled("THEO_Cache")) {
                Log.v("THEO_Cache", "Caching task license creation: OK")
                LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", "Caching task license creation: OK")
            }

            // Keys are appended, and the whole accumulated list is saved each time. For example, a
            // first event with [a] saves [a], and a second with [b] saves [a, b]. Nothing is saved
            // while the list is still empty or no CacheRepository exists.
            keyIds.addAll(keys)

            CacheRepository.getInstance()?.let {
                if (keyIds.isNotEmpty()) {
                    it.saveTaskDrmData(id, keyIds)
                }
            }

            return
        }

        // Keys failed to be created, set this task to the error state.
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "Caching task license creation Error: ${error.description}"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }

        // Failure resets the license state so that a later renew is no longer blocked.
        keyIds.clear()
        offlineSessionCreationStarted = false

        sourceCacher.pause()
        // If it's a license renewal error, do not remove the files to keep the caching progress.
        if (!isLicenseRenewal) {
            // On a first-time license failure, the downloaded files are deleted, because they
            // cannot be played without keys.
            sourceCacher.removeFiles()
        }

        // This goes through onError, so a failure during removal finishes the removal instead of
        // reporting ERROR.
        onError(error)
    }

    override fun onFinishOfflineLicenseCreation() {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            Log.v("THEO_Cache", "Caching task license creation finished.")
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", "Caching task license creation finished.")
        }
        offlineSessionCreationStarted = false
        // Clearing here is harmless because each successful license event has already saved the
        // accumulated keys.
        keyIds.clear()
    }

    // endregion

    internal interface Listener {
        /**
         * Called once from finishRemoval, after the cached data and any DRM data have been
         * removed.
         */
        fun onRemoveTask(cachingTask: CachingTaskImpl)
        /**
         * Called on every progress update and on each real status change, with an entry built from
         * the current progress.
         */
        fun onUpdateTask(cachingTask: CachingTaskImpl, entry: SourceEntry)
    }
}
