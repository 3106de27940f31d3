/*
 * Caches one source for offline playback through the Media3 download machinery and reports
 * progress, state, license and eviction events to a single listener. init stores the task data and
 * launches prepare, which resolves the manifest with a DownloadHelper, records duration and the
 * first DRM-carrying format, then either reattaches to a stored download with the same id or
 * registers a new request. start, pause and removeFiles join that prepare job before touching the
 * download manager. Download manager callbacks update the cached state and start or stop a polling
 * progress loop. A separate license job fetches persistent Widevine licenses and stores the key
 * set id on the request and in CacheRepository. Listener callbacks are posted on the main
 * dispatcher.
 */
package com.valsafen.android.internal.cache.media3

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRendererCapabilitiesList
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import com.valsafen.android.api.cache.CacheStorageType
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.LicenseType
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.cache.CacheAmount
import com.valsafen.android.internal.cache.CacheRepository
import com.valsafen.android.internal.cache.SourceCacher
import com.valsafen.android.internal.cache.SourceCacherFactory
import com.valsafen.android.internal.drm.DrmSessionHelper
import com.valsafen.android.internal.drm.getKeyIds
import com.valsafen.android.internal.drm.hasNonNullWidevineSchemaData
import com.valsafen.android.internal.global.ValsaFenGlobalImpl
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.ContentPlayerType
import com.valsafen.android.internal.player.media3.PlayerMediaSourceFactory
import com.valsafen.android.internal.player.media3.TypedSourceBundle
import com.valsafen.android.internal.player.media3.asExoMimeType
import com.valsafen.android.internal.timerange.InternalTimeRanges
import com.valsafen.android.internal.timerange.TimeRange
import com.valsafen.android.internal.upstream.NetworkRetryPolicy
import com.valsafen.android.internal.util.LoggerImpl
import com.valsafen.android.internal.util.SourceTypeGuesser
import com.valsafen.android.internal.util.gson.GsonProvider
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import java.io.IOException
import java.util.Arrays
import java.util.UUID

/**
 * One instance serves a single caching task keyed by id; as a download manager listener it ignores
 * callbacks whose request id differs.
 */
class ExoSourceCacher(private val context: Context, network: NetworkClient) : SourceCacher,
    ExoDownloadManager.Listener {
    private var eventsListener: SourceCacher.EventsListener? = null
    private val downloadManager = DownloadManagerProvider.getDownloadManager(context, network)
    /**
     * The three lazy factories chain: first use of mediaSourceFactory in prepare also builds
     * dataSourceFactory.
     */
    private val dataSourceFactory by lazy { createCacheDataSourceFactory(context, network) }
    private val drmSessionManagerProvider by lazy { createDrmSessionManager(network) }
    private val mediaSourceFactory by lazy { createMediaSourceFactory() }
    /**
     * These lateinit fields are set by init, so any member that reads them before init throws.
     */
    private lateinit var id: String
    private lateinit var source: SourceDescription
    private lateinit var typedSource: TypedSource
    private lateinit var parameters: CachingParameters
    /**
     * Joined by start, pause, removeFiles and cacheLicense so they only act once prepare has
     * finished or failed.
     */
    private lateinit var prepareJob: Job
    private var licenseJob: Job? = null
    private var progressJob: Job? = null
    /**
     * Set by prepare for a new download, by onDownloadChanged for a stored one, and replaced by
     * storeOfflineKeySetId when a license yields a new key set id.
     */
    private var request: DownloadRequest? = null
    private var download: Download? = null
    private lateinit var amount: CacheAmount
    /**
     * Stays null when no track format carries DRM init data; license caching then does nothing.
     */
    private var formatWithDrmInitData: Format? = null
    /**
     * Manifest duration in seconds, or -1 when the manifest gives none or the source is
     * progressive.
     */
    override var duration: Double = -1.0
        private set
    /**
     * Remembered so onProgress fires only on the first transition into DONE.
     */
    private var lastStatus = CachingTaskStatus.IDLE

    /**
     * Catches uncaught failures from coroutines in scope: a CachingTaskError is passed on as is,
     * anything else is wrapped with CACHE_SOURCE_ERROR, then reported through onError.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        val error = exception as? CachingTaskError ?: CachingTaskError(
            ErrorCode.CACHE_SOURCE_ERROR,
            exception.message ?: "An error occurred while caching.",
            exception
        )
        eventsListener?.let { listener ->
            scope.launch(Dispatchers.Main) { listener.onError(error) }
        }
    }

    /**
     * A supervisor job keeps one failing child, such as a license job, from cancelling the other
     * coroutines; it is completed on eviction.
     */
    private val supervisorJob = SupervisorJob()
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + supervisorJob + exceptionHandler)

    /**
     * -1 when no download exists yet or its content length is unset.
     */
    override val bytes: Double
        get() = download?.contentLength?.takeIf { it != C.LENGTH_UNSET.toLong() }?.toDouble() ?: -1.0

    override val bytesCached: Double
        get() = download?.bytesDownloaded?.toDouble() ?: 0.0

    override val cached: TimeRanges
        get() {
            // Built as a single range from zero to secondsCached; empty when nothing is cached or
            // the duration is unknown.
            val secondsCached = secondsCached
            return if (secondsCached == 0.0) {
                InternalTimeRanges.empty()
            } else {
                InternalTimeRanges(listOf(TimeRange(0.0, secondsCached)))
            }
        }

    /**
     * Media3 reports 0 to 100, converted here to a fraction, e.g. 42.5 becomes 0.425; 0 when
     * unset.
     */
    override val percentageCached: Double
        get() = download?.percentDownloaded?.takeIf { it != C.PERCENTAGE_UNSET.toFloat() }?.toDouble()?.div(100.0) ?: 0.0

    /**
     * Fraction times duration, e.g. 0.25 of a 120 s stream gives 30 s; 0 when duration is -1 or
     * not finite.
     */
    override val secondsCached: Double
        get() {
            val duration = duration
            if (!duration.isFinite() || duration < 0.0) {
                return 0.0
            }
            return percentageCached * duration
        }

    override fun init(id: String, source: SourceDescription, parameters: CachingParameters) {
        this.id = id
        this.source = source
        this.parameters = parameters
        // Only the first typed source is cached; an empty sources list throws
        // IllegalStateException.
        typedSource = checkNotNull(source.sources.firstOrNull())
        amount = parameters.amount.let { CacheAmount.parse(it) }
        prepareJob = scope.launch {
            prepare()
        }

    }

    /**
     * Maps the download state to a caching status, tracks progress polling and forwards any final
     * exception as an error.
     */
    override fun onDownloadChanged(download: Download, finalException: Exception?) {
        val requestDownload = download.request
        val downloadId = requestDownload.id

        if (downloadId != id) {
            return
        }

        this.download = download
        this.request = requestDownload

        updateProgressJob()

        val status =
            when (download.state) {
                Download.STATE_DOWNLOADING -> CachingTaskStatus.LOADING
                Download.STATE_COMPLETED  -> CachingTaskStatus.DONE
                Download.STATE_FAILED     -> CachingTaskStatus.ERROR
                Download.STATE_REMOVING   -> CachingTaskStatus.IDLE
                Download.STATE_RESTARTING -> CachingTaskStatus.LOADING
                else -> if (amount.isComplete(this)) {
                    CachingTaskStatus.DONE
                } else {
                    CachingTaskStatus.IDLE
                }
            }
        // QUEUED is not reported to the listener, though it still updates lastStatus below.
        if (download.state != Download.STATE_QUEUED) {
            val l = eventsListener
            if (l != null) {
                scope.launch(Dispatchers.Main) { l.onStateChange(status) }
            }
        }

        // The progress loop only runs while downloading, so this emits one final progress event
        // when the task completes.
        if (status == CachingTaskStatus.DONE && lastStatus != CachingTaskStatus.DONE) {
            val l = eventsListener
            if (l != null) {
                scope.launch(Dispatchers.Main) { l.onProgress() }
            }
        }
        lastStatus = status

        val error = finalException
        if (error != null) {
            val l = eventsListener
            if (l != null) {
                scope.launch(Dispatchers.Main) { l.onError(CachingTaskError(ErrorCode.CACHE_SOURCE_ERROR, error.message ?: "An error occurred while caching.", error)) }
            }
        }
    }

    /**
     * Detaches from the download manager, reports eviction and completes the supervisor job; the
     * task is finished afterwards.
     */
    override fun onDownloadRemoved(download: Download) {
        val requestDownload = download.request
        val downloadId = requestDownload.id

        if (downloadId != id) {
            return
        }

        this.download = null
        updateProgressJob()
        downloadManager.removeListener(this)
        eventsListener?.let { listener ->
            scope.launch(Dispatchers.Main) { listener.onEvicted() }
        }
        supervisorJob.complete()
        lastStatus = CachingTaskStatus.EVICTED
    }

    override fun pause() {
        scope.launch {
            prepareJob.join()
            downloadManager.ensureInitialized()
            // Fails with IllegalStateException, reported through the exception handler, if prepare
            // produced no request.
            downloadManager.pauseDownload(checkNotNull(request).id)
        }
    }

    /**
     * Cancels preparation and license work, then removes the download; eviction is reported later
     * by onDownloadRemoved.
     */
    override fun removeAll() {
        prepareJob.cancel()
        licenseJob?.cancel()
        // Without a request nothing was registered, so no removal callback will arrive and
        // eviction is reported here directly.
        val request = this.request ?: run {
            // Remove listener here and inform caller about eviction
            downloadManager.removeListener(this)
            eventsListener?.let { listener ->
                scope.launch(Dispatchers.Main) { listener.onEvicted() }
            }
            supervisorJob.complete()
            lastStatus = CachingTaskStatus.EVICTED
            return
        }
        scope.launch {
            downloadManager.ensureInitialized()

            // Remove the download
            downloadManager.removeDownload(request)
        }
    }

    override fun removeFiles() {
        scope.launch {
            prepareJob.join()
            downloadManager.ensureInitialized()
            downloadManager.removeDownloadedFiles(checkNotNull(request))
        }
    }

    /**
     * Falls back to the source's own DRM configuration; force makes a license fetch happen even if
     * a key set id is stored.
     */
    override fun renew(drmConfiguration: DRMConfiguration?) {
        startLicenseCaching(
            drmConfiguration ?: typedSource.drm,
            force = true
        )
    }

    override fun setEventsListener(eventsListener: SourceCacher.EventsListener) {
        this.eventsListener = eventsListener
    }

    override fun start() {
        scope.launch {
            prepareJob.join()
            downloadManager.ensureInitialized()
            // Resumes only when the cached amount is not yet reached; license caching starts
            // either way.
            if (!amount.isComplete(this@ExoSourceCacher)) {
                downloadManager.resumeDownload(checkNotNull(request).id)
            }
            startLicenseCaching(typedSource.drm, force = false)
        }
    }

    private fun createMediaSourceFactory(): PlayerMediaSourceFactory {
        return PlayerMediaSourceFactory(dataSourceFactory).apply {
            setLoadErrorHandlingPolicy(NetworkRetryPolicy())
        }
    }

    private fun startLicenseCaching(drmConfiguration: DRMConfiguration?, force: Boolean) {
        // Only persistent Widevine licenses are cached; other configurations are ignored.
        if (drmConfiguration != null
            && drmConfiguration.widevine?.licenseType == LicenseType.PERSISTENT
        ) {
            // At most one license job runs; a call while one is active is dropped, even a renewal.
            if (licenseJob == null || licenseJob?.isActive == false) {
                licenseJob = scope.launch {
                    cacheLicense(force, drmConfiguration)
                }
            }
        }
    }

    /**
     * Re-adds the request only when the key set id changed, so the download manager keeps the new
     * id; key ids are saved to the repository every time.
     */
    private fun storeOfflineKeySetId(offlineKeySetId: ByteArray, uuids: List<UUID>) {
        val request = checkNotNull(this.request)
        if (!Arrays.equals(request.keySetId, offlineKeySetId)) {
            val updatedRequest = request.copyWithKeySetId(offlineKeySetId)
            this.request = updatedRequest
            downloadManager.addOrUpdateDownload(updatedRequest)
        }
        val drmKeyStore = checkNotNull(CacheRepository.getInstance())
        drmKeyStore.saveSessions(uuids, offlineKeySetId)
    }

    /**
     * Starts the polling loop on entering DOWNLOADING and cancels it on leaving; no change when
     * the state keeps its activity.
     */
    private fun updateProgressJob() {
        val willBeActive = (download?.state == Download.STATE_DOWNLOADING)
        val wasActive = (progressJob?.isActive == true)

        if (willBeActive != wasActive) {
            if (willBeActive) {
                progressJob = scope.launch {
                    updateProgressLoop()
                }
            } else {
                progressJob?.cancel()
                progressJob = null
            }
        }
    }

    /**
     * Polls every 100 ms while downloading; each change in downloaded bytes emits onProgress, and
     * once the cache amount is met the download is paused and the loop ends.
     */
    internal suspend fun updateProgressLoop() {
        var lastCached: Long = 0
        while (coroutineContext.isActive && download?.state == Download.STATE_DOWNLOADING) {
            val nowCached = download!!.bytesDownloaded
            if (nowCached != lastCached) {
                val l = eventsListener
                if (l != null) {
                    scope.launch(Dispatchers.Main) { l.onProgress() }
                }

                if (amount.isComplete(this@ExoSourceCacher)) {
                    pause()
                    return
                }
                lastCached = nowCached
            }
            delay(100)
        }
    }

    private suspend fun cacheLicense(
        isLicenseRenewal: Boolean,
        drmConfiguration: DRMConfiguration,
    ) {
        prepareJob.join()

        // A license is fetched only for a renewal or when no offline key set id is stored. This runs
        // after prepareJob.join() returns.
        if (isLicenseRenewal || offlineKeySetId == null) {
            cacheLicenseInternal(drmConfiguration, isLicenseRenewal)
        }
    }

    /**
     * Returns the new key set id or null; listener sees started, then cached or license error,
     * then finished, which fires on every path past the init-data check.
     */
    private suspend fun cacheLicenseInternal(
        drmConfiguration: DRMConfiguration,
        force: Boolean
    ): ByteArray? {
        val format = formatWithDrmInitData ?: return null
        val drmInitData = checkNotNull(format.drmInitData)
        if (!hasNonNullWidevineSchemaData(drmInitData)) {
            val message = "Cannot cache offline DRM license because no DRM init data found in manifest."
            if (LoggerImpl.isTagEnabled("THEO_Cache")) {
                Log.w("THEO_Cache", message)
                LoggerImpl.dispatchLog(Log.WARN, "THEO_Cache", message)
            }
            return null
        }
        eventsListener?.let { listener ->
            scope.launch(Dispatchers.Main) { listener.onLicenseCachingStarted() }
        }
        return try {
            // The license request runs on the IO dispatcher and receives any existing key set id.
            val bytes = withContext(Dispatchers.IO) {
                drmSessionManagerProvider.downloadOfflineLicense(drmConfiguration, format, offlineKeySetId)
            }
            val uuids = getKeyIds(drmInitData, C.WIDEVINE_UUID)
            storeOfflineKeySetId(bytes, uuids)
            eventsListener?.let { listener ->
                scope.launch(Dispatchers.Main) { listener.onLicenseCached(uuids, force) }
            }
            bytes
        } catch (exception: DrmSession.DrmSessionException) {
            eventsListener?.let { listener ->
                scope.launch(Dispatchers.Main) { listener.onLicenseError(exception, force) }
            }
            null
        } finally {
            eventsListener?.let { listener ->
                scope.launch(Dispatchers.Main) { listener.onLicenseCachingFinished() }
            }
        }
    }

    /**
     * Prefers the key set id on the request, otherwise the first one found among the task's DRM
     * entries in the repository.
     */
    private val offlineKeySetId: ByteArray?
        get() =
            request?.keySetId ?: run {
                val drmKeyStore = checkNotNull(CacheRepository.getInstance())
                drmKeyStore.getTaskDrmData(id).firstNotNullOfOrNull {
                    drmKeyStore.getOfflineKeySetId(it)
                }
            }

    private suspend fun prepare() {
        downloadManager.ensureInitialized()
        // An unset source type is guessed from the URL.
        val sourceType = typedSource.type ?: SourceTypeGuesser.guessSourceTypeFromUrl(typedSource.src)
        val uri = Uri.parse(typedSource.src)
        val mimeType = sourceType.asExoMimeType
        val textTracks = source.textTracks
        val bundle = TypedSourceBundle(typedSource, textTracks).toBundle()

        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setMimeType(mimeType)
            .setMediaMetadata(MediaMetadata.Builder().setExtras(bundle).build())
            .build()
        // Progressive sources pass no media source to DownloadHelper.
        val mediaSource =
            if (SourceTypeGuesser.isProgressiveSourceType(sourceType)) null
            else mediaSourceFactory.createMediaSource(mediaItem)

        val trackSelectionParameters = DownloadHelper.DEFAULT_TRACK_SELECTOR_PARAMETERS.buildUpon()
        // Pins both minimum and maximum video bitrate to the same value, e.g. 1500000 sets both to
        // 1500000; values outside the range keep the defaults.
        if (parameters.bandwidth.toLong() in 0L until Long.MAX_VALUE) {
            trackSelectionParameters.setMaxVideoBitrate(parameters.bandwidth.toLong().toInt())
            trackSelectionParameters.setMinVideoBitrate(parameters.bandwidth.toLong().toInt())
        }
        parameters.preferredTrackSelection.audioTrackSelection.let { audioTracks ->
            if (audioTracks.isNotEmpty()) {
                trackSelectionParameters.setPreferredAudioLanguages(*audioTracks)
            }
        }
        parameters.preferredTrackSelection.textTrackSelection.let { textTracks ->
            if (textTracks.isNotEmpty()) {
                trackSelectionParameters.setPreferredTextLanguages(*textTracks)
            }
        }

        val renderers = DefaultRendererCapabilitiesList.Factory(DefaultRenderersFactory(context)).createRendererCapabilitiesList()

        val downloadHelper = DownloadHelper(mediaItem, mediaSource, trackSelectionParameters.build(), renderers)
        try {
            // IOException becomes a SOURCE_INVALID CachingTaskError; every failure releases the
            // helper before rethrowing.
            downloadHelper.prepareAsync()
        } catch (exception: IOException) {
            downloadHelper.release()
            throw CachingTaskError(
                ErrorCode.SOURCE_INVALID,
                exception.message ?: "Error while connecting to the source",
                exception
            )
        } catch (th: Throwable) {
            downloadHelper.release()
            throw th
        }
        // HLS manifests report their duration in microseconds, DASH manifests in milliseconds
        val manifestDuration = when (val manifest = downloadHelper.manifest) {
            is HlsManifest -> manifest.mediaPlaylist.durationUs.takeIf { it != C.TIME_UNSET }?.microseconds
            is DashManifest -> manifest.durationMs.takeIf { it != C.TIME_UNSET }?.milliseconds
            else -> null
        }
        duration = manifestDuration?.toDouble(DurationUnit.SECONDS) ?: -1.0

        formatWithDrmInitData = getFirstFormatWithDrmInitData(downloadHelper)

        // A download stored under this id is reused: the listener is added, then its current state
        // is replayed through onDownloadChanged.
        val existingDownload = downloadManager.getDownloadByRequestId(id)
        if (existingDownload != null) {
            downloadManager.addListener(this)
            downloadHelper.release()
            onDownloadChanged(existingDownload, null)
        } else {
            try {
                // The source description is stored as UTF-8 JSON in the request data.
                val serializedSource = GsonProvider.toJson(source).toByteArray(Charsets.UTF_8)

                val request = downloadHelper.getDownloadRequest(id, serializedSource)
                this.request = request
                downloadManager.addOrUpdateDownload(request)
            } finally {
                // The helper is released even if request creation or registration throws.
                downloadHelper.release()
            }

            // Added only after the request is registered, so callbacks for this id find request
            // already set.
            downloadManager.addListener(this)
        }
    }

    private fun createDrmSessionManager(network: NetworkClient): DrmSessionHelper {
        return DrmSessionHelper(
            network,
            null,
            ValsaFenGlobalImpl.getSharedInstance(context).contentProtectionIntegrationInitProvider
        )
    }

    private fun createCacheDataSourceFactory(
        context: Context,
        network: NetworkClient
    ): DataSource.Factory {
        // DefaultDataSource is built over the cache-backed data source factory from
        // DownloadManagerProvider.
        return DefaultDataSource.Factory(context, DownloadManagerProvider.getCacheDataSourceFactory(context, network))
    }

    object Factory : SourceCacherFactory {
        private val contentPlayerType = ContentPlayerType.MEDIA_PLAYER

        override fun canCacheSource(source: SourceDescription, parameters: CachingParameters): Boolean =
            parameters.storageType == CacheStorageType.MEDIA3

        override fun getContentPlayerType(): ContentPlayerType = contentPlayerType

        override fun createSourceCacher(context: Context, network: NetworkClient): ExoSourceCacher =
            ExoSourceCacher(context, network)
    }
}
