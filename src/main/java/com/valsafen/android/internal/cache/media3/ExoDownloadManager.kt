/*
 * Wraps a media3 DownloadManager over the shared cache and index, keeps a map of downloads keyed
 * by request id, and reports changes to registered Listener objects. Downloads are paused globally
 * on creation. When the manager reports it is initialized, active downloads get the paused stop
 * reason and terminal downloads are read from the index on an IO thread. Only after that are
 * downloads resumed, the initialized deferred completed and every known download dispatched. Most
 * public methods check that the manager is initialized, so callers await ensureInitialized first.
 * Stop reason changes update the local map at once.
 */
package com.valsafen.android.internal.cache.media3

import android.content.Context
import android.util.Log
import androidx.media3.database.DatabaseIOException
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.WritableDownloadIndex
import androidx.media3.exoplayer.scheduler.Requirements
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.media3.NetworkHttpDataSource
import com.valsafen.android.internal.util.LoggerImpl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ExoDownloadManager(
    context: Context,
    private val network: NetworkClient,
    private val cache: Cache,
    private val cacheKeyFactory: CacheKeyFactory,
    internal val downloadIndex: WritableDownloadIndex
) : EventDispatcher<Any>(), DownloadManager.Listener {

    /**
     * Copy-on-write, so listeners can add or remove themselves while a dispatch loop iterates.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Fixed pool of six threads, handed to CacheDownloaderFactory.
     */
    private val downloadExecutor =
        Executors.newFixedThreadPool(6)

    private val job = Job()
    /**
     * Uses the main dispatcher, so the work after initialization in onInitialized, including
     * listener dispatch, runs on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Child of job. It is completed with true only after terminal downloads are loaded and
     * downloads are resumed.
     */
    private val initialized = CompletableDeferred<Boolean>(job)

    /**
     * The upstream goes through DefaultDataSource, with HTTP handled by NetworkClient, and reads
     * and writes the same cache and key factory that playback uses.
     */
    private val downloadManager =
        DownloadManager(
            context,
            downloadIndex,
            CacheDownloaderFactory(
                CacheDataSource.Factory()
                    .setCache(cache)
                    .setCacheKeyFactory(cacheKeyFactory)
                    .setUpstreamDataSourceFactory(
                        DefaultDataSource.Factory(context, NetworkHttpDataSource.NetworkHttpDataSourceFactory(network))
                    ),
                downloadExecutor
            )
        ).apply {
            // Downloads stay paused until the terminal downloads have been loaded
            pauseDownloads()
            // Registered here so that onInitialized and every later change reach this class.
            addListener(this@ExoDownloadManager)
        }

    /**
     * Keeps the stop reason of a known download, so adding it again does not resume a paused or
     * stopped one. An unknown request starts paused. Throws IllegalStateException before
     * initialization.
     */
    fun addOrUpdateDownload(request: DownloadRequest) {
        check(downloadManager.isInitialized)
        val downloadItem = downloadByRequestId[request.id]
        // 1000 is the stop reason of a paused download
        val stopReason = downloadItem?.stopReason ?: 1000
        downloadManager.addDownload(request, stopReason)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * Suspends until the coroutine started in onInitialized has finished.
     */
    suspend fun ensureInitialized() {
        initialized.await()
    }

    /**
     * Returns the tracked copy, which may already reflect a setStopReason call that the manager
     * has not reported yet.
     */
    fun getDownloadByRequestId(id: String): Download? {
        check(downloadManager.isInitialized)
        return downloadByRequestId[id]
    }

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        // Any change means the request is back in the manager, so a pending temporary-removal mark
        // is cleared before the map is updated.
        temporarilyRemovedDownloads.remove(download.request)
        downloadByRequestId[download.request.id] = download
        dispatchDownloadChanged(download, finalException)
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        // A removal started by removeDownloadedFiles is handled silently here: the map keeps its
        // entry and listeners are not told.
        if (temporarilyRemovedDownloads.remove(download.request)) return
        downloadByRequestId.remove(download.request.id)
        for (listener in listeners) {
            listener.onDownloadRemoved(download)
        }
    }

    override fun onDownloadsPausedChanged(downloadManager: DownloadManager, downloadsPaused: Boolean) {
    }

    override fun onIdle(downloadManager: DownloadManager) {
    }

    override fun onInitialized(downloadManager: DownloadManager) {
        check(downloadManager.isInitialized)
        // currentDownloads holds only downloads that are not in a terminal state. Those that were
        // downloading or queued get the paused stop reason, so none of them restarts when the
        // global pause lifts.
        downloadManager.currentDownloads.forEach {
            downloadByRequestId[it.request.id] = it
            if (it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_QUEUED) pauseDownload(
                it.request.id
            )
        }
        // Resuming and the initialized signal wait until the terminal downloads are in the map, so
        // callers see the full set.
        scope.launch {
            getTerminalDownloads().forEach {
                downloadByRequestId[it.request.id] = it
            }
            downloadManager.resumeDownloads()
            initialized.complete(true)
            // Every known download, active or terminal, is dispatched once with no exception so
            // that listeners can rebuild their state.
            downloadByRequestId.values.forEach {
                dispatchDownloadChanged(it, null)
            }
        }
    }

    /**
     * Loads terminal downloads (completed/failed) from the database.
     * Returns an empty list if the database cannot be read.
     */
    private suspend fun getTerminalDownloads(): List<Download> = scope.async(Dispatchers.IO) {
        try {
            // The cast assumes the index given to the constructor is a DefaultDownloadIndex, as
            // DownloadManagerProvider supplies. Any other type throws ClassCastException, which
            // this catch does not handle.
            val index = downloadIndex as DefaultDownloadIndex
            // use closes the cursor even if reading fails, and buildList is sized from the row
            // count.
            index.getDownloads(Download.STATE_COMPLETED, Download.STATE_FAILED).use { cursor ->
                buildList(cursor.count) {
                    while (cursor.moveToNext()) {
                        add(cursor.download)
                    }
                }
            }
        } catch (e: DatabaseIOException) {
            // Logs only when the cache tag is enabled; the error goes both to Logcat and to
            // LoggerImpl.dispatchLog.
            if (LoggerImpl.isTagEnabled("THEO_Cache")) {
                val message = "Failed to load terminal downloads: ${e.message}"
                Log.e("THEO_Cache", message, e)
                LoggerImpl.dispatchLog(Log.ERROR, "THEO_Cache", message)
            }
            emptyList()
        }
    }.await()

    override fun onRequirementsStateChanged(
        downloadManager: DownloadManager,
        requirements: Requirements,
        notMetRequirements: Int
    ) {
        // notMetRequirements is a bit mask of unmet Requirements flags. Zero means every
        // requirement is met, and nothing is logged.
        if (notMetRequirements != 0) {
            if (LoggerImpl.isTagEnabled("THEO_Cache")) {
                val message = "Caching paused because of requirements that are not met: $notMetRequirements"
                Log.v("THEO_Cache", message)
                LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
        }
    }

    override fun onWaitingForRequirementsChanged(
        downloadManager: DownloadManager,
        waitingForRequirements: Boolean
    ) {
    }

    /**
     * A plain map that is written from the manager callbacks and the main-scope coroutine and read
     * by the public getters.
     */
    private val downloadByRequestId = mutableMapOf<String, Download>()

    // To not dispatch downloadRemoved event to listeners while a download is removed temporarily
    private val temporarilyRemovedDownloads = mutableSetOf<DownloadRequest>()

    /**
     * Uses the same stop reason, 1000, that addOrUpdateDownload gives new requests.
     */
    fun pauseDownload(requestId: String) {
        check(downloadManager.isInitialized)
        setStopReason(requestId, 1000)
    }

    /**
     * Forwards to the manager, then mirrors the state change in the map so getDownloadByRequestId
     * is right before onDownloadChanged arrives. Nothing changes when the id is unknown or the
     * reason is the same.
     */
    fun setStopReason(requestId: String, stopReason: Int) {
        downloadManager.setStopReason(requestId, stopReason)
        val downloadItem = downloadByRequestId[requestId]
        if (downloadItem != null && downloadItem.stopReason != stopReason) {
            downloadByRequestId[requestId] = Download(
                downloadItem.request,
                when {
                    downloadItem.failureReason != Download.FAILURE_REASON_NONE -> Download.STATE_FAILED
                    stopReason != Download.STOP_REASON_NONE -> when (downloadItem.state) {
                        Download.STATE_DOWNLOADING, Download.STATE_QUEUED -> Download.STATE_STOPPED
                        else -> downloadItem.state
                    }
                    downloadItem.state == Download.STATE_STOPPED -> Download.STATE_QUEUED
                    else -> downloadItem.state
                },
                downloadItem.startTimeMs,
                downloadItem.updateTimeMs,
                downloadItem.contentLength,
                stopReason,
                downloadItem.failureReason,
                DownloadProgress().apply {
                    // Progress is carried over unchanged through a new DownloadProgress that holds
                    // the old byte count and percentage.
                    bytesDownloaded = downloadItem.bytesDownloaded
                    percentDownloaded = downloadItem.percentDownloaded
                }
            )
        }
    }

    fun removeDownload(request: DownloadRequest) {
        check(downloadManager.isInitialized)
        // Clearing the mark makes this a real removal, so onDownloadRemoved drops the entry and
        // notifies listeners even if removeDownloadedFiles ran just before.
        temporarilyRemovedDownloads.remove(request)
        downloadManager.removeDownload(request.id)
    }

    fun removeDownloadedFiles(request: DownloadRequest) {
        check(downloadManager.isInitialized)

        // we want to prevent the listeners from receiving a downloadRemoved event when we cancel the download
        temporarilyRemovedDownloads.add(request)
        // Removing deletes the cached data. Adding the request again with the paused stop reason
        // keeps it tracked so it can be downloaded later.
        downloadManager.removeDownload(request.id)
        downloadManager.addDownload(request, 1000)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun resumeDownload(requestId: String) {
        check(downloadManager.isInitialized)
        setStopReason(requestId, Download.STOP_REASON_NONE)
    }

    /**
     * Iterates over a snapshot of the copy-on-write list, so a listener removed during dispatch
     * may still get this call.
     */
    private fun dispatchDownloadChanged(download: Download, finalException: Exception?) {
        for (listener in listeners) {
            listener.onDownloadChanged(download, finalException)
        }
    }

    interface Listener {
        fun onDownloadChanged(download: Download, finalException: Exception?)
        fun onDownloadRemoved(download: Download)
    }
}
