/*
 * Supplies a live stream to a Media3 player from a manifest and a server-synchronised clock.
 * prepareSourceInternal starts a Loader whose parser also builds the Clock on the loading thread.
 * onLoadCompleted then stores the manifest, anchors a fresh ServerLivePointTracker to the
 * manifest's creation time and presentation time, and publishes a HespTimeline. A looper-bound
 * coroutine republishes that timeline every MANIFEST_REFRESH_INTERVAL so the live point moves.
 * createPeriod hands the loader, clock, tracker and transfer listener to a HespMediaPeriod, so it
 * depends on prepare and a completed load having run first. releaseSourceInternal stops the loop
 * and frees the loader, clock and DRM manager.
 */
package com.valsafen.android.internal.hesp

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.C.DATA_TYPE_MANIFEST
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.exoplayer.upstream.ParsingLoadable
import androidx.media3.extractor.text.SubtitleParser
import com.valsafen.android.internal.player.media3.DataSpecMetadata
import com.valsafen.android.internal.player.media3.MetadataDataSource
import com.valsafen.android.internal.player.media3.TypedSourceBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.IOException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class HespMediaSource(
  private val manifestUri: Uri,
  private val mediaItem: MediaItem,
  private val dataSourceFactory: DataSource.Factory,
  private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
  private val drmSessionManager: DrmSessionManager
) : BaseMediaSource(), Loader.Callback<ParsingLoadable<HespManifest>> {

  /**
   * Null until the first manifest load completes, and replaced by a new instance on every
   * completed load.
   */
  var serverLivePointTracker: ServerLivePointTracker? = null
  var manifest: HespManifest? = null
  /**
   * Assigned on the loader thread inside the parser lambda, before the parse result is returned,
   * so onLoadCompleted can read it with !!.
   */
  private var clock: Clock? = null
  private var loader: Loader? = null
  private var mediaTransferListener: TransferListener? = null
  private var scope: CoroutineScope? = null
  /**
   * Dispatcher with no period id, used for manifest loads that belong to the source rather than to
   * a period.
   */
  private val eventDispatcher = createEventDispatcher(null)
  /**
   * Requires the media item's metadata extras to be present; construction throws if they are null.
   */
  private val typedSource =
    TypedSourceBundle.fromBundle(mediaItem.mediaMetadata.extras!!).typedSource


  /**
   * Concluding the task lets the policy drop any error history it kept for this load before the
   * cancel is reported.
   */
  override fun onLoadCanceled(
    loadable: ParsingLoadable<HespManifest>, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean
  ) {
    val loadEventInfo = LoadEventInfo(loadable.loadTaskId, loadable.dataSpec, loadable.uri, loadable.responseHeaders, elapsedRealtimeMs, loadDurationMs, loadable.bytesLoaded())
    loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
    eventDispatcher.loadCanceled(
      loadEventInfo, loadable.type
    )
  }

  override fun onLoadCompleted(
    loadable: ParsingLoadable<HespManifest>,
    elapsedRealtimeMs: Long,
    loadDurationMs: Long,
  ) {
    val loadEventInfo =
      LoadEventInfo(loadable.loadTaskId, loadable.dataSpec, loadable.uri, loadable.responseHeaders, elapsedRealtimeMs, loadDurationMs, loadable.bytesLoaded())
    loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
    eventDispatcher.loadCompleted(
      loadEventInfo, loadable.type
    )
    manifest = loadable.result
    serverLivePointTracker = ServerLivePointTracker()
    // Presentation time in seconds becomes a Duration, e.g. a currentTime of 12.5 gives 12.5 s.
    val presentationMediaTime = manifest!!.fullActivePresentation()
      .currentTime.toNumber().seconds
    // Local wall-clock origin of the manifest: its creation time plus the clock's server offset,
    // e.g. a creation time of 5,000 ms with a 200 ms offset gives 5,200 ms.
    val originWc = clock!!.serverOffset +
      manifest!!.creationDateAsDate().time.milliseconds
    // Pairs the local origin with the presentation time so the tracker can derive the server's
    // live media time from then on.
    serverLivePointTracker!!.setLocalAbsoluteTimeAndServerMediaTimeManifestReference(originWc, presentationMediaTime)
    refreshSourceInfo(
      HespTimeline(mediaItem, manifest!!, serverLivePointTracker!!)
    )
  }

  /**
   * Maps the policy's retry delay onto a Loader action: C.TIME_UNSET gives DONT_RETRY, and any
   * other value, e.g. 1000, retries after 1000 ms.
   */
  override fun onLoadError(
    loadable: ParsingLoadable<HespManifest>,
    elapsedRealtimeMs: Long,
    loadDurationMs: Long,
    error: IOException,
    errorCount: Int
  ): Loader.LoadErrorAction {
    val loadEventInfo = LoadEventInfo(loadable.loadTaskId, loadable.dataSpec, loadable.uri, loadable.responseHeaders, elapsedRealtimeMs, loadDurationMs, loadable.bytesLoaded())
    val mediaLoadData = MediaLoadData(loadable.type)
    val retryDelayMs =
      loadErrorHandlingPolicy.getRetryDelayMsFor(
        LoadErrorHandlingPolicy.LoadErrorInfo(
          loadEventInfo, mediaLoadData, error, errorCount
        )
      )
    val loadErrorAction: Loader.LoadErrorAction =
      if (retryDelayMs == C.TIME_UNSET) Loader.DONT_RETRY else Loader.createRetryAction(
        false, retryDelayMs
      )
    val retry = loadErrorAction.isRetry
    eventDispatcher.loadError(
      loadEventInfo, loadable.type, error, !retry
    )
    // The task is concluded only when no retry follows, since a retry continues the same task.
    if (!retry) loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
    return loadErrorAction
  }

  /**
   * Left empty because loadStarted is dispatched directly from prepareSourceInternal.
   */
  override fun onLoadStarted(
    loadable: ParsingLoadable<HespManifest>, elapsedRealtimeMs: Long, loadDurationMs: Long, retryCount: Int
  ) {
  }


  /**
   * Returning false means the player replaces this source instead of calling the empty
   * updateMediaItem.
   */
  override fun canUpdateMediaItem(mediaItem: MediaItem): Boolean {
    return false
  }

  override fun createPeriod(
    id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long
  ): MediaPeriod {
    // Always uses the first presentation of the manifest.
    return HespMediaPeriod(
      manifest!!.presentations[0],
      typedSource,
      loader!!,
      allocator,
      dataSourceFactory,
      drmSessionManager,
      createDrmEventDispatcher(id),
      loadErrorHandlingPolicy,
      createEventDispatcher(id),
      clock!!,
      serverLivePointTracker!!,
      mediaTransferListener!!
    )
  }

  /**
   * With no initial timeline, the player waits for the first refreshSourceInfo from
   * onLoadCompleted.
   */
  override fun getInitialTimeline(): Timeline? {
    return null
  }

  override fun getMediaItem(): MediaItem {
    return mediaItem
  }

  override fun isSingleWindow(): Boolean {
    return true
  }

  override fun maybeThrowSourceInfoRefreshError() {
    loader?.maybeThrowError()
  }

  override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
    // The scope runs on the looper of the thread calling prepare, so the refresh loop's
    // refreshSourceInfo calls happen on that same thread.
    scope = Util.createHandlerForCurrentLooper(null).asCoroutineDispatcher().let(::CoroutineScope)
    this.mediaTransferListener = mediaTransferListener
    // The player and looper are set before prepare, as the DRM manager needs them at that point.
    drmSessionManager.setPlayer(checkNotNull(Looper.myLooper()), playerId)
    drmSessionManager.prepare()
    Loader("HespMediaSource").also {
      loader = it
      val manifestDataSource = dataSourceFactory.createDataSource()
      val metadataDataSource = MetadataDataSource(
        manifestDataSource, DataSpecMetadata(DATA_TYPE_MANIFEST)
      )
      if (it.hasFatalError()) return
      val loadable = ParsingLoadable(
        metadataDataSource, manifestUri, DATA_TYPE_MANIFEST, { uri, stream ->
          // Synchronised with the manifest's time server here, on the loading thread, so the
          // playback thread never waits on it; onLoadCompleted then publishes a timeline.
          HespManifestParser().parse(uri, stream).also { parsed -> clock = runBlocking { Clock.create(parsed.timeSource.url) } }
        }
      )
      // The minimum retry count comes from the policy for the manifest data type.
      it.startLoading(loadable, this, loadErrorHandlingPolicy.getMinimumLoadableRetryCount(DATA_TYPE_MANIFEST))
      scope?.apply {
        launch {
          // Periodically republish the timeline so the live position keeps moving.
          while (isActive) {
            // Until the first load completes, both fields are null and the loop only waits.
            if (manifest != null && serverLivePointTracker != null) {
              refreshSourceInfo(
                HespTimeline(mediaItem, manifest!!, serverLivePointTracker!!)
              )
            }
            // The timeline is republished at the MANIFEST_REFRESH_INTERVAL of one second.
            delay(MANIFEST_REFRESH_INTERVAL)
          }
        }
      }
      // Reported with the current elapsed real time and a retry count of 0, because onLoadStarted
      // does nothing.
      eventDispatcher.loadStarted(
        LoadEventInfo(loadable.loadTaskId, loadable.dataSpec, SystemClock.elapsedRealtime()), loadable.type, 0
      )
    }
  }

  /**
   * The cast holds because createPeriod returns only HespMediaPeriod instances.
   */
  override fun releasePeriod(mediaPeriod: MediaPeriod) {
    (mediaPeriod as HespMediaPeriod).release()
  }

  override fun releaseSourceInternal() {
    // Cancelling first stops the loop from publishing timelines while the rest is torn down.
    scope?.cancel()
    loader?.release(null)
    loader = null
    manifest = null
    // Stops the clock's periodic resync with the time server.
    clock?.destroy()
    // Balances the prepare call made in prepareSourceInternal.
    drmSessionManager.release()
  }

  override fun updateMediaItem(mediaItem: MediaItem) {}

  /**
   * Builds sources for media items, applying the configured error policy and a DRM manager chosen
   * per item.
   */
  class Factory(private val dataSourceFactory: DataSource.Factory) :
    MediaSource.Factory {

    /**
     * Default policy, used until setLoadErrorHandlingPolicy replaces it.
     */
    private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()

    /**
     * By default every item gets a manager that does not support DRM.
     */
    private var drmSessionManagerProvider: DrmSessionManagerProvider =
      DrmSessionManagerProvider { DrmSessionManager.DRM_UNSUPPORTED }

    /**
     * The item must have a local configuration; its URI becomes the manifest URI.
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
      return HespMediaSource(
        checkNotNull(mediaItem.localConfiguration).uri,
        mediaItem,
        dataSourceFactory,
        loadErrorHandlingPolicy,
        drmSessionManagerProvider.get(mediaItem)
      )
    }

    /**
     * This setting and the following ones are ignored; each returns this so builder-style chaining
     * still works.
     */
    @Deprecated("Deprecated in Java")
    override fun experimentalParseSubtitlesDuringExtraction(
      parseSubtitlesDuringExtraction: Boolean
    ): MediaSource.Factory {
      return this
    }

    @UnstableApi
    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(
      codecsToParseWithinGopSampleDependencies: Int
    ): MediaSource.Factory {
      return this
    }

    /**
     * Reported as CONTENT_TYPE_OTHER, as the stream is none of the built-in adaptive types.
     */
    override fun getSupportedTypes(): IntArray {
      return intArrayOf(C.CONTENT_TYPE_OTHER)
    }

    @UnstableApi
    override fun setCmcdConfigurationFactory(
      cmcdConfigurationFactory: CmcdConfiguration.Factory
    ): MediaSource.Factory {
      return this
    }

    @UnstableApi
    override fun setSubtitleParserFactory(
      subtitleParserFactory: SubtitleParser.Factory
    ): MediaSource.Factory {
      return this
    }

    @UnstableApi
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider)
    : Factory {
      // Affects only sources created after this call.
      this.drmSessionManagerProvider = drmSessionManagerProvider
      return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy)
    : Factory {
      // Like the DRM provider, this applies only to sources created afterwards.
      this.loadErrorHandlingPolicy = loadErrorHandlingPolicy
      return this
    }
  }
}
