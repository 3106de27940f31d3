/*
 * Plays a SourceDescription through a Media3 ExoPlayer and turns ExoPlayer state into the player
 * API's events, time ranges and track lists. The constructor builds one ExoPlayer from a
 * cache-backed data source, a DRM provider, the ABR track selector, the ABR load control and the
 * live speed control, then registers two listeners whose callbacks feed the private update
 * methods. Rendering is gated: until play, a seek or AUTO preload turns it on, every track type is
 * disabled in the selection parameters, and isRenderingPending stays true until onTracksChanged
 * confirms the new selection. Track-selection state lives in plain fields and reaches ExoPlayer
 * only through updateTrackSelection, which mutateTrackSelection holds back until the outermost
 * batch ends. Times given to callers are ExoPlayer positions plus windowAbsolutePositionMs, which
 * updateSeekableRanges recomputes on each timeline change.
 */
package com.valsafen.android.internal.player.media3

import android.content.Context
import android.util.Base64
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmUtil
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.id3.Id3Frame
import androidx.media3.extractor.text.CuesWithTiming
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ContentProtectionException
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.abr.AbrConfig
import com.valsafen.android.internal.abr.AbrImpl
import com.valsafen.android.internal.cache.media3.DownloadManagerProvider
import com.valsafen.android.internal.cache.media3.findBySource
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationInitProvider
import com.valsafen.android.internal.drm.DrmSessionHelper
import com.valsafen.android.internal.event.player.ContentProtectionErrorEventImpl
import com.valsafen.android.internal.event.player.ContentProtectionSuccessEventImpl
import com.valsafen.android.internal.event.player.DurationChangeEvent
import com.valsafen.android.internal.event.player.EncryptedEventImpl
import com.valsafen.android.internal.event.player.EndedEvent
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.event.player.LoadStartEvent
import com.valsafen.android.internal.event.player.PauseEvent
import com.valsafen.android.internal.event.player.PlayEvent
import com.valsafen.android.internal.event.player.CurrentSourceChangeEventImpl
import com.valsafen.android.internal.event.player.PlayingEvent
import com.valsafen.android.internal.event.player.ProgressEventImpl
import com.valsafen.android.internal.event.player.RateChangeEventImpl
import com.valsafen.android.internal.event.player.ResizeEventImpl
import com.valsafen.android.internal.event.player.SeekedEvent
import com.valsafen.android.internal.event.player.SeekingEvent
import com.valsafen.android.internal.event.player.SourceChangeEventImpl
import com.valsafen.android.internal.event.player.TimeUpdateEvent
import com.valsafen.android.internal.event.player.VolumeChangeEventImpl
import com.valsafen.android.internal.event.player.WaitingEvent
import com.valsafen.android.internal.global.ValsaFenGlobalImpl
import com.valsafen.android.internal.hesp.PlayerHespApi
import com.valsafen.android.internal.hls.DateRangeExtractor
import com.valsafen.android.internal.latency.DEFAULT_HESP_LATENCY_CONFIGURATION
import com.valsafen.android.internal.latency.LatencyManagerImpl
import com.valsafen.android.internal.metadata.period.PeriodMetadata
import com.valsafen.android.internal.metrics.Media3Metrics
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.AbstractContentPlayer
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.player.ContentPlayerType
import com.valsafen.android.internal.player.track.texttrack.CueUpdater
import com.valsafen.android.internal.render.CustomRenderersFactory
import com.valsafen.android.internal.text.SubtitleCueEntry
import com.valsafen.android.internal.text.VttMetadataEntry
import com.valsafen.android.internal.timerange.InternalTimeRanges
import com.valsafen.android.internal.timerange.TimeRange
import com.valsafen.android.internal.track.AbstractMediaTrackAdapter
import com.valsafen.android.internal.track.AudioTrackAdapter
import com.valsafen.android.internal.track.EmsgMetadataTrack
import com.valsafen.android.internal.track.ExoTextTrackAdapter
import com.valsafen.android.internal.track.ID3MetadataTrack
import com.valsafen.android.internal.track.MetadataTrackAdapter
import com.valsafen.android.internal.track.ExoThumbnailTrackAdapter
import com.valsafen.android.internal.track.TimecodeTrackAdapter
import com.valsafen.android.internal.track.VideoTrackAdapter
import com.valsafen.android.internal.trackselection.AbrTrackSelection
import com.valsafen.android.internal.trackselection.AbrTrackSelector
import com.valsafen.android.internal.upstream.NetworkRetryPolicy
import com.valsafen.android.internal.upstream.SourceBandwidthMeter
import com.valsafen.android.internal.util.Logger
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.SourceTypeUtil
import com.valsafen.android.internal.util.TagEnabledListener
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager
import java.util.Date
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Logger tag that decides whether the Media3 event logger is attached and whether its lines are
 * emitted.
 */
private const val TAG = "THEO_Media3"

/**
 * Built through Media3ContentPlayerFactory and owns its ExoPlayer for its whole life; destroy
 * releases that player, so any call after destroy reaches a released ExoPlayer.
 */
class Media3ContentPlayer internal constructor(
    private val context: Context,
    private val viewsHolder: PlayerRenderingManager,
    private val config: ValsaFenConfig,
    private val network: NetworkClient,
    private val contentProtectionIntegrationInitProvider: ContentProtectionIntegrationInitProvider
) : AbstractContentPlayer() {

    /**
     * Audio override chosen by the user. Each assignment runs inside mutateTrackSelection, so a
     * standalone assignment pushes new parameters at once, while one made inside a batch waits for
     * the batch to end. It applies only while renderingEnabled is true. Its first format's
     * language becomes the preferred audio language unless cached-download languages are set.
     */
    var audioSelectionOverride: TrackSelectionOverride? = null
        set(value) = mutateTrackSelection { field = value }

    /**
     * Whether tracks have been enabled in the track selection parameters and we're awaiting a
     * callback to [AnalyticsListener.onTracksChanged] before starting rendering.
     */
    private var enableRenderingRequested = false
    /**
     * Last playback error that was not recovered; getError exposes its message and reset clears
     * it. Behind-live-window errors never land here because handleError recovers from them.
     */
    private var error: ValsaFenException? = null
    /**
     * Becomes true on the first non-empty onTracksChanged report. updateReadyState keeps
     * HAVE_NOTHING until then, and reset clears it.
     */
    private var hasTracks = false

    /**
     * Set when playback paused at the end of a media item.
     */
    private var isPausedAfterEnd = false
    /**
     * Buffered position in ms at the last PROGRESS event; updateBuffered compares against it to
     * throttle events.
     */
    private var lastBufferedPosition = 0L
    /**
     * DRM init data most recently announced through ENCRYPTED events, so repeated format changes
     * that carry equal data are skipped.
     */
    private var lastDrmInitData: DrmInitData? = null
    /**
     * API time in seconds where the current stretch of continuous play began. getPlayedRanges adds
     * [lastSeekTime, now] to played, and startSeeking uses it to drop a duplicate SEEKING for the
     * same target.
     */
    private var lastSeekTime = 0.0
    /**
     * Seekable start from the previous timeline update; when a new start goes past it, cues before
     * the new start are removed.
     */
    private var lastSeekableStart = 0.0
    /**
     * Cap passed to both the max audio and max video bitrate. When it is null no limit is set, so
     * the builder keeps whatever limits the current parameters already carry.
     */
    private var maxBitrate: Long? = null
    /**
     * Kept apart from volume so unmuting restores the stored level; while true, ExoPlayer's volume
     * is held at 0.
     */
    private var muted: Boolean = false

    /**
     * Depth of nested mutateTrackSelection blocks. updateTrackSelection does nothing while it is
     * above zero, so only the outermost block pushes parameters.
     */
    @JvmField
    internal var pendingTrackSelectionMutations = 0
    /**
     * Set when play is asked for while rendering is pending. finishEnableRendering consumes it and
     * calls exoplayer.play, and isPaused treats it as already playing.
     */
    private var playWhenRendering = false

    /**
     * Whether the renderers are enabled in the track selection parameters.
     */
    private var renderingEnabled = false
    /**
     * Program date time asked for before the window start was known. onTimelineChanged retries
     * setCurrentProgramDateTime with it until a real window allows the seek.
     */
    private var seekWhenReadyProgramDateTime: Date? = null
    /**
     * True from a seek discontinuity until SEEKED, which updateReadyState or updatePlaying emits,
     * whichever comes first.
     */
    private var seeking = false
    private var source: SourceDescription? = null
    private var surface: Surface? = null

    var textSelectionOverride: TrackSelectionOverride? = null
        set(value) = mutateTrackSelection { field = value }
    /**
     * One thumbnail adapter shared by every image track group; it is created for the first image
     * group and destroyed by reset.
     */
    private var thumbnailTrack: ExoThumbnailTrackAdapter? = null
    /**
     * Main-thread loop that emits TIMEUPDATE every 250 ms while playing; it is cancelled when
     * playing stops.
     */
    private var timeUpdateJob: Job? = null
    private var typedSource: TypedSource? = null

    var videoSelectionOverride: TrackSelectionOverride? = null
        set(value) = mutateTrackSelection { field = value }
    /**
     * Offset in ms added to ExoPlayer's window-relative positions to give API times; for DASH it
     * includes the first period's start. Example: a position in the first period of 30 000 ms plus
     * a DASH first-period start of 1 000 ms gives 31 000, so an ExoPlayer position of 5 000 ms
     * reports 36.0 s.
     */
    private var windowAbsolutePositionMs = 0L

    /**
     * Window of the current media item, filled in place by updateSeekableRanges. It starts as a
     * placeholder and reset makes it one again, so the program-date-time methods treat it as
     * unknown.
     */
    private var window = Timeline.Window().also { it.isPlaceholder = true }
    /**
     * Period object reused for cue and metadata offset lookups, so none is allocated per event.
     */
    private var scratchPeriod = Timeline.Period()
    /**
     * Main-dispatcher scope for the time-update loop, text-track errors and logger toggling;
     * destroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Upstream HTTP factory behind the cache. Its default request properties are set to each
     * source's headers and cleared on reset.
     */
    private val httpDataSourceFactory = NetworkHttpDataSource.NetworkHttpDataSourceFactory(network)
    /**
     * Duration in seconds: NaN until the first real timeline, and positive infinity for live
     * windows or windows of unknown length.
     */
    private var duration = Double.NaN
    /**
     * Ranges already played, in seconds. A stretch is folded in whenever a seek, pause, stall or
     * live-window recovery ends it; getPlayedRanges adds the stretch still in progress when it is
     * read.
     */
    private var played = InternalTimeRanges.empty()
    private var preload = PreloadType.NONE
    private var seekable = InternalTimeRanges.empty()
    private var volume = 1.0
    /**
     * Adapters are keyed by ExoPlayer track group. Entries survive pruneTracks, so a group that
     * comes back reuses its adapter; only reset clears these maps.
     */
    private val audioTrackMap = LinkedHashMap<TrackGroup, AudioTrackAdapter>()
    private val videoTrackMap = LinkedHashMap<TrackGroup, VideoTrackAdapter>()
    private val textTrackMap = LinkedHashMap<TrackGroup, ExoTextTrackAdapter>()

    // Formats reported for media periods that are read ahead of the playing period. They are applied once
    // their period becomes the current one, and dropped when their period leaves the timeline.
    private var readingVideoFormat = LinkedHashMap<MediaSource.MediaPeriodId, Format>()
    private var readingAudioFormat = LinkedHashMap<MediaSource.MediaPeriodId, Format>()
    /**
     * At most one adapter per metadata type. It is created for the first group of that MIME type
     * and rebound to later groups.
     */
    private val metadataTrackMap = LinkedHashMap<TextTrackType, MetadataTrackAdapter<*>>()
    /**
     * Every text, metadata and thumbnail track added here is registered with it, and it is told to
     * advance when new CEA-608 cues arrive.
     */
    private val textTrackCueUpdater = CueUpdater(this)

    /**
     * When false, audio is disabled in the selection parameters even while rendering is on; reset
     * sets it back to true.
     */
    var audioEnabled: Boolean = true
        set(value) = mutateTrackSelection { field = value }
    var videoEnabled: Boolean = true
        set(value) = mutateTrackSelection { field = value }
    /**
     * Setting this false does not disable the text track type; updateTrackSelection narrows text
     * selection flags instead.
     */
    var textEnabled: Boolean = true
        set(value) = mutateTrackSelection { field = value }

    /**
     * Metadata overrides, at most one per track group, kept up to date by
     * updateMetadataTrackSelections and applied only while rendering is on.
     */
    private var metadataSelectionOverrides: MutableList<TrackSelectionOverride> = ArrayList()
    /**
     * Languages taken from a cached download task's parameters; when non-empty they replace the
     * single language taken from the override.
     */
    private var preferredAudioLanguages: Array<String> = emptyArray()
    private var preferredTextLanguages: Array<String> = emptyArray()
    /**
     * Writes date-range cues into textTracks; it is only fed for sources flagged isHlsDateRange.
     */
    private val dateRangeExtractor = DateRangeExtractor(textTracks, textTrackCueUpdater)
    /**
     * API time of the last TIMEUPDATE, so repeated polls at an unchanged position emit nothing.
     */
    private var lastTimeUpdate = Double.NaN
    /**
     * Paused state last reported through PAUSE or PLAY. It starts true to match an idle player, so
     * the first play emits PLAY.
     */
    private var lastPaused = true

    /**
     * Declared before init because init hands abr to the load control and latencyManager to the
     * builder.
     */
    private val abr: Abr = AbrImpl(this, AbrConfig())
    private val latencyManager = LatencyManagerImpl()
    private val hesp = PlayerHespApi(this, latencyManager)
    /**
     * Reset whenever a WAITING event fires, and switched to each new source's type in setSource.
     */
    private val bandwidthMeter = SourceBandwidthMeter(context)
    private val trackSelector: AbrTrackSelector
    private val logTagWatcher: TagEnabledListener

    internal val exoplayer: ExoPlayer
    private val metrics: Media3Metrics

    init {
        // Registered before any media loads so this MIME type is classed as a metadata track,
        // which lets updateTracks map such groups to the timecode track.
        MimeTypes.registerCustomMimeType("application/timecode", "timecode", C.TRACK_TYPE_METADATA)

        val cache = ValsaFenGlobal.getSharedInstance(context).cache
        val media3Cache = DownloadManagerProvider.getCache(context)

        // Reads check the Media3 download cache first. The null write sink means playback only
        // reads what downloads stored and never writes to the cache.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(media3Cache)
            .setCacheWriteDataSinkFactory(null)
            .setUpstreamDataSourceFactory(httpDataSourceFactory)
        val dataSourceFactory = DefaultDataSource.Factory(context, cacheDataSourceFactory)
        val mediaSourceFactory = PlayerMediaSourceFactory(dataSourceFactory)
        // DRM sessions get the network client, the shared cache and the content-protection
        // integrations.
        val drmSessionManagerProvider = DrmSessionHelper(network, cache, contentProtectionIntegrationInitProvider)
        mediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        // Load errors are retried according to a policy built from config.network.
        mediaSourceFactory.setLoadErrorHandlingPolicy(NetworkRetryPolicy(this, config.network))

        trackSelector = AbrTrackSelector(
            context,
            AbrTrackSelection.AbrTrackSelectionFactory(media3Cache, DownloadManagerProvider.getCacheKeyFactory())
        )
        val renderersFactory = CustomRenderersFactory(context, true)
        val loadControl = AbrLoadControl(abr)
        // The ABR load control, the live speed control and the source bandwidth meter are plugged
        // in here, so the ABR and latency managers steer buffering and playback speed.
        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeter)
            .setRenderersFactory(renderersFactory)
            .setLoadControl(loadControl)
            .setLivePlaybackSpeedControl(latencyManager)
            .build()
        // These two listeners are the only path by which ExoPlayer state reaches this class.
        player.addListener(PlayerEventListener())
        player.addAnalyticsListener(AnalyticsEventListener())

        val listener = Media3LogAdapter()
        // The event logger is attached only while the tag is enabled; LogTagWatcher adds or
        // removes it when the tag is toggled later.
        if (Logger.isTagEnabled(TAG)) {
            player.addAnalyticsListener(listener)
        }
        logTagWatcher = LogTagWatcher(listener)
        Logger.addTagEnabledListener(logTagWatcher)

        exoplayer = player
        // latencyManager needs the built player, although it was already passed to the builder as
        // the live speed control.
        latencyManager.setPlayer(exoplayer)
        metrics = Media3Metrics(exoplayer)
        // Pushes the first parameters while renderingEnabled is false, so every track type starts
        // disabled.
        updateTrackSelection()
    }

    /**
     * Completes a rendering enablement started by play, a seek or AUTO preload, and is called from
     * onTracksChanged once the new selection has arrived. It returns unless a request is
     * outstanding and renderers are on. Otherwise it clears the request so isRenderingPending
     * turns false, refreshes the ready and ended state, and starts any playback that play
     * deferred.
     */
    private fun finishEnableRendering() {
        if (!enableRenderingRequested || !renderingEnabled) {
            return
        }
        enableRenderingRequested = false
        // With renderingEnabled true and the request cleared, pending must now be false before
        // ready state is recomputed from it.
        check(!isRenderingPending())
        updatePlaybackState()
        if (playWhenRendering) {
            playWhenRendering = false
            exoplayer.play()
        }
    }

    private fun handleContentProtectionError(code: ErrorCode, e: Exception) {
        // An exception without a message, such as expired keys, is described by its class name.
        val message = e.message ?: e.toString()
        val exception = ContentProtectionException(code, message, e)
        // Reported only as an event; the playback error field and getError are not touched.
        dispatchEvent(ContentProtectionErrorEventImpl(PlayerEventTypes.CONTENTPROTECTIONERROR, Date(), exception))
    }

    private fun handleContentProtectionSuccess() {
        // Fired for keys loaded, keys restored and sessions already opened with keys, so one
        // playback can emit it more than once.
        dispatchEvent(ContentProtectionSuccessEventImpl(PlayerEventTypes.CONTENTPROTECTIONSUCCESS, Date(), ""))
    }

    /**
     * Emits one ENCRYPTED event per scheme entry that carries data, with that data Base64-encoded
     * without line breaks. Init data equal to the last announced set is skipped. Data with no
     * entries or no scheme type is ignored and not remembered.
     */
    private fun handleDrmInitData(drmInitData: DrmInitData) {
        if (drmInitData == lastDrmInitData) return
        val schemeDataCount = drmInitData.schemeDataCount
        if (schemeDataCount == 0) return
        val schemeType = drmInitData.schemeType ?: return
        lastDrmInitData = drmInitData
        for (index in 0 until schemeDataCount) {
            val data = drmInitData.get(index).data ?: continue
            val initData = Base64.encodeToString(data, Base64.NO_WRAP)
            dispatchEvent(
                EncryptedEventImpl(PlayerEventTypes.ENCRYPTED, Date(), getCurrentTime(), schemeType, initData)
            )
        }
    }

    /**
     * Turns ExoPlayer errors into a stored error and an ERROR event, except falling behind the
     * live window, which is recovered without an event.
     */
    private fun handleError(error: PlaybackException) {
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Recover by jumping back to the live window.
            played = getPlayedRanges(exoplayer.isPlaying)
            exoplayer.seekToDefaultPosition()
            // A player error leaves ExoPlayer idle, so prepare is needed to reload at the default
            // live position.
            exoplayer.prepare()
            return
        }
        val exoPlaybackException = error as? ExoPlaybackException
        // Renderer errors get "Decode error" plus the first line of the cause's message; for
        // example, a cause message of "codec failed" followed by further lines gives "Decode
        // error: codec failed". Other ExoPlayer errors use their own message, and any other error
        // falls back to its message or "Unknown error".
        val message = exoPlaybackException?.let {
            if (it.type == ExoPlaybackException.TYPE_RENDERER) {
                buildString {
                    append("Decode error")
                    it.cause?.message?.let { causeMessage -> append(": ", causeMessage.substringBefore('\n')) }
                }
            } else {
                it.message
            }
        } ?: error.message ?: "Unknown error"
        val exception = ValsaFenException(fromExoErrorCode(error.errorCode), message, error)
        this.error = exception
        dispatchEvent(PlayerErrorEvent(Date(), exception))
    }

    /**
     * Emits TIMEUPDATE only when the current time differs from the last one emitted, so the 250 ms
     * loop and the SEEKED paths add nothing while the position stands still.
     */
    internal fun maybeDispatchTimeUpdate() {
        val currentTime = getCurrentTime()
        if (lastTimeUpdate == currentTime) {
            return
        }
        lastTimeUpdate = currentTime
        dispatchEvent(TimeUpdateEvent(Date(), currentTime, getCurrentProgramDateTime()))
    }

    /**
     * Removes from the public lists every track whose group is missing from the new Tracks. Audio
     * and video adapters are marked unavailable, and text tracks are detached from the cue
     * updater. Map entries stay, so updateTracks re-adds the same adapter if the group returns.
     * The whole pass is one mutateTrackSelection batch, so selection changes made while removing
     * produce a single parameter update.
     */
    private fun pruneTracks(tracks: Tracks) = mutateTrackSelection {
        for ((trackGroup, adapter) in audioTrackMap) {
            if (audioTracks.containsTrack(adapter.track) &&
                tracks.groups.none { it.mediaTrackGroup == trackGroup }
            ) {
                audioTracks.removeTrack(adapter.track)
                adapter.setAvailable(false)
            }
        }
        for ((trackGroup, adapter) in videoTrackMap) {
            if (videoTracks.containsTrack(adapter.track) &&
                tracks.groups.none { it.mediaTrackGroup == trackGroup }
            ) {
                videoTracks.removeTrack(adapter.track)
                adapter.setAvailable(false)
            }
        }
        for ((trackGroup, adapter) in textTrackMap) {
            if (textTracks.containsTrack(adapter.track) &&
                tracks.groups.none { it.mediaTrackGroup == trackGroup }
            ) {
                textTracks.removeTrack(adapter.track)
                textTrackCueUpdater.removeTrack(adapter.track)
            }
        }
    }

    /**
     * Called for seek discontinuities. A repeat report for the same position while still seeking
     * is ignored. The stretch played so far is folded into played before seeking turns true,
     * because getPlayedRanges stops adding the stretch in progress while seeking. lastSeekTime
     * then becomes the start of the next stretch.
     */
    private fun startSeeking() {
        val currentTime = getCurrentTime()
        if (seeking && lastSeekTime == currentTime) {
            return
        }
        played = getPlayedRanges(exoplayer.isPlaying)
        seeking = true
        lastSeekTime = currentTime
        dispatchEvent(SeekingEvent(Date(), currentTime))
    }

    /**
     * Applies a format to the adapter of the currently selected audio group. It does nothing when
     * no audio group is selected or when updateTracks has not yet created an adapter for it.
     */
    private fun updateActiveAudioFormat(format: Format) {
        val group = exoplayer.currentTracks.groups
            .firstOrNull { it.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO && it.isSelected } ?: return
        audioTrackMap[group.mediaTrackGroup]?.updateActiveQuality(format)
    }

    /**
     * Video counterpart of updateActiveAudioFormat, fed from onVideoInputFormatChanged and from
     * read-ahead formats in onTracksChanged.
     */
    private fun updateActiveVideoFormat(format: Format) {
        val group = exoplayer.currentTracks.groups
            .firstOrNull { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO && it.isSelected } ?: return
        videoTrackMap[group.mediaTrackGroup]?.updateActiveQuality(format)
    }

    /**
     * Emits PROGRESS when the buffered position has moved more than 100 ms in either direction
     * since the last event. Example: from 2 000 ms, a value of 2 050 emits nothing, while 2 150
     * emits and is stored. While rendering is pending the position counts as 0, so data buffered
     * after enablement is reported promptly.
     */
    internal fun updateBuffered() {
        val bufferedPosition = if (isRenderingPending()) 0L else exoplayer.bufferedPosition
        if (abs(lastBufferedPosition - bufferedPosition) > 100L) {
            lastBufferedPosition = bufferedPosition
            dispatchEvent(ProgressEventImpl(PlayerEventTypes.PROGRESS, Date(), getCurrentTime()))
        }
    }

    /**
     * Feeds ExoPlayer's rendered cues to the showing CEA-608 track only; other text types arrive
     * through updateMetadata. The track's cues are replaced, not appended. Cue time is the group's
     * presentation time plus the current period's position in the window plus
     * windowAbsolutePositionMs. Example: 2 000 000 us, a period at 10 000 ms and a window offset
     * of 30 000 ms give 42 s.
     */
    private fun updateCues(cueGroup: CueGroup) {
        val adapter = textTrackMap.entries.firstOrNull {
            it.value.track.mode == TextTrackMode.SHOWING && it.value.track.type == TextTrackType.CEA608
        }?.value ?: return
        adapter.track.removeAllCues()
        val periodIndex = exoplayer.currentPeriodIndex
        var periodOffset: Duration? = null
        if (periodIndex != C.INDEX_UNSET) {
            exoplayer.currentTimeline.getPeriod(periodIndex, scratchPeriod)
            periodOffset = (Util.usToMs(scratchPeriod.positionInWindowUs) + windowAbsolutePositionMs).milliseconds
        }
        val time = cueGroup.presentationTimeUs.microseconds + (periodOffset ?: Duration.ZERO)
        val cues = cueGroup.cues
        // The end time is left unset. An empty group still reaches the adapter after the old cues
        // are removed; only a non-empty one advances the cue updater.
        adapter.onCues(CuesWithTiming(cues, cueGroup.presentationTimeUs, C.TIME_UNSET), time)
        if (cues.isNotEmpty()) {
            textTrackCueUpdater.timeMarchesOn()
        }
    }

    /**
     * Routes each metadata entry to its track with a time in API seconds. Metadata without a
     * presentation time is dropped. A PeriodMetadata entry, if present, supplies the period whose
     * window position and the window offset are added, so entries read ahead in a later period get
     * that period's offset. With no such entry, or when its period has left the timeline, no
     * offset is added.
     */
    private fun updateMetadata(metadata: Metadata) {
        if (metadata.presentationTimeUs == C.TIME_UNSET) {
            return
        }
        val periodMetadata = metadata.entries.firstOrNull { it is PeriodMetadata } as PeriodMetadata?
        val periodOffset: Duration = if (periodMetadata != null) {
            val periodIndex = exoplayer.currentTimeline.getIndexOfPeriod(periodMetadata.periodUid)
            val offset: Duration? = if (periodIndex == C.INDEX_UNSET) {
                null
            } else {
                exoplayer.currentTimeline.getPeriod(periodIndex, scratchPeriod)
                (Util.usToMs(scratchPeriod.positionInWindowUs) + windowAbsolutePositionMs).milliseconds
            }
            offset ?: Duration.ZERO
        } else {
            Duration.ZERO
        }
        val presentationTimeUs = metadata.presentationTimeUs
        val time = presentationTimeUs.microseconds + periodOffset
        for (entry in metadata.entries) {
            when (entry) {
                is SubtitleCueEntry -> {
                    textTrackMap.entries.firstOrNull { it.value.format == entry.format }?.value
                        ?.onCues(entry.cue, time)
                }
                is Id3Frame -> {
                    (metadataTrackMap[TextTrackType.ID3] as ID3MetadataTrack?)?.onMetadata(entry, time)
                }
                is EventMessage -> {
                    (metadataTrackMap[TextTrackType.EMSG] as EmsgMetadataTrack?)?.onMetadata(entry, time)
                }
                is VttMetadataEntry -> {
                    (metadataTrackMap[TextTrackType.TIMECODE] as TimecodeTrackAdapter?)
                        ?.onMetadata(entry, presentationTimeUs.microseconds)
                }
            }
        }
    }

    /**
     * Runs on each playback state change and when rendering finishes enabling. When isEnded holds,
     * pause runs first, so any PAUSE event comes before ENDED.
     */
    private fun updatePlaybackState() {
        updateReadyState()
        updateBuffered()
        if (isEnded()) {
            pause()
            dispatchEvent(EndedEvent(Date(), getCurrentTime()))
        }
    }

    /**
     * When playing begins, starts a 250 ms TIMEUPDATE loop, and a seek that is still open gets its
     * SEEKED before PLAYING. When playing stops, the stretch up to now is folded into played and
     * the loop is cancelled. If the player still wants to play (not paused, not ended, no error),
     * the stall is reported as WAITING after the bandwidth meter is reset.
     */
    private fun updatePlaying(isPlaying: Boolean) {
        if (isPlaying) {
            timeUpdateJob = scope.launch {
                while (true) {
                    maybeDispatchTimeUpdate()
                    delay(250L)
                }
            }
            if (seeking) {
                val currentTime = getCurrentTime()
                seeking = false
                lastSeekTime = currentTime
                dispatchEvent(SeekedEvent(Date(), currentTime))
                maybeDispatchTimeUpdate()
            }
            dispatchEvent(PlayingEvent(Date(), getCurrentTime()))
            return
        }
        // Passing true folds in the stretch in progress even though ExoPlayer's isPlaying has
        // already turned false.
        played = getPlayedRanges(true)
        timeUpdateJob?.cancel()
        if (!isPaused() && !isEnded() && exoplayer.playerError == null && !exoplayer.isPlaying) {
            bandwidthMeter.reset()
            dispatchEvent(WaitingEvent(Date(), getCurrentTime()))
        }
    }

    /**
     * Creates or reuses one adapter per group and adds it to the public lists only once. Each call
     * rebinds the adapter to the latest Tracks.Group, so its selection and support state follow
     * the new report. Any non-empty report sets hasTracks and recomputes the ready state.
     */
    private fun updateTracks(tracks: Tracks) {
        for (group in tracks.groups) {
            val trackGroup = group.mediaTrackGroup
            when (trackGroup.type) {
                C.TRACK_TYPE_AUDIO -> {
                    val adapter = audioTrackMap.getOrPut(trackGroup) { AudioTrackAdapter(this, group) }
                    if (!audioTracks.containsTrack(adapter.track)) {
                        audioTracks.addTrack(adapter.track)
                        adapter.setAvailable(true)
                    }
                    adapter.setTrackGroup(group)
                }
                C.TRACK_TYPE_VIDEO -> {
                    val adapter = videoTrackMap.getOrPut(trackGroup) { VideoTrackAdapter(this, group) }
                    if (!videoTracks.containsTrack(adapter.track)) {
                        videoTracks.addTrack(adapter.track)
                        adapter.setAvailable(true)
                    }
                    adapter.setTrackGroup(group)
                }
                C.TRACK_TYPE_TEXT -> {
                    val adapter = textTrackMap.getOrPut(trackGroup) { ExoTextTrackAdapter(this, group) }
                    if (!textTracks.containsTrack(adapter.track)) {
                        textTracks.addTrack(adapter.track)
                        textTrackCueUpdater.addTrack(adapter.track)
                    }
                    adapter.setTrackGroup(group)
                }
                C.TRACK_TYPE_IMAGE -> {
                    // All image groups share one thumbnail adapter, which is showing by default;
                    // it receives the current window on each report and on each timeline update.
                    val thumbnailTrack = this.thumbnailTrack ?: ExoThumbnailTrackAdapter(group).also {
                        this.thumbnailTrack = it
                        it.mode = TextTrackMode.SHOWING
                    }
                    if (!textTracks.containsTrack(thumbnailTrack.track)) {
                        textTracks.addTrack(thumbnailTrack.track)
                        textTrackCueUpdater.addTrack(thumbnailTrack.track)
                    }
                    thumbnailTrack.handleTimeLineUpdate(window)
                }
                C.TRACK_TYPE_METADATA -> {
                    // Metadata groups are classified by their first format's sample MIME type;
                    // groups without one, or with any other type, are skipped.
                    val mimeType = group.getTrackFormat(0).sampleMimeType ?: continue
                    val type = when (mimeType) {
                        "application/id3" -> TextTrackType.ID3
                        "application/x-emsg" -> TextTrackType.EMSG
                        "application/timecode" -> TextTrackType.TIMECODE
                        else -> continue
                    }
                    var adapter: MetadataTrackAdapter<*>? = metadataTrackMap[type]
                    if (adapter == null) {
                        adapter = when (type) {
                            TextTrackType.ID3 -> ID3MetadataTrack(this, group)
                            TextTrackType.EMSG -> EmsgMetadataTrack(this, group)
                            TextTrackType.TIMECODE -> TimecodeTrackAdapter(this, group)
                            else -> continue
                        }
                        // Added to textTracks and the cue updater only when first created; later
                        // groups of the same type just rebind it.
                        textTracks.addTrack(adapter.track)
                        textTrackCueUpdater.addTrack(adapter.track)
                        metadataTrackMap[type] = adapter
                    }
                    adapter.updateTrackGroup(group)
                }
            }
        }
        if (tracks.groups.isNotEmpty()) {
            hasTracks = true
            updateReadyState()
        }
    }

    /**
     * True while renderers are off or an enablement awaits onTracksChanged. In that state the
     * buffered, ready and ended checks treat the player as having nothing to render.
     */
    private fun isRenderingPending(): Boolean = !renderingEnabled || enableRenderingRequested

    /**
     * Emits PAUSE or PLAY only when isPaused differs from the last reported value. After PLAY, a
     * player that wants to play but is not yet playing also gets WAITING, matching the stall
     * report in updatePlaying.
     */
    private fun notifyPausedChanged() {
        val lastPaused = this.lastPaused
        val paused = isPaused()
        if (lastPaused == paused) {
            return
        }
        this.lastPaused = paused
        if (paused) {
            dispatchEvent(PauseEvent(Date(), getCurrentTime()))
            return
        }
        dispatchEvent(PlayEvent(Date(), getCurrentTime()))
        if (!isPaused() && !isEnded() && exoplayer.playerError == null && !exoplayer.isPlaying) {
            bandwidthMeter.reset()
            dispatchEvent(WaitingEvent(Date(), getCurrentTime()))
        }
    }

    /**
     * Maps ExoPlayer state to the API ready state. Idle, an unknown duration or no tracks gives
     * HAVE_NOTHING; buffering or pending rendering gives HAVE_METADATA; ready or ended gives
     * HAVE_FUTURE_DATA. Example: STATE_READY with a 60.0 s duration and tracks, but rendering
     * still off under METADATA preload, stays at HAVE_METADATA.
     */
    private fun updateReadyState() {
        val playbackState = exoplayer.playbackState
        updateReadyState(
            if (playbackState != Player.STATE_IDLE && !duration.isNaN() && hasTracks) {
                when {
                    playbackState == Player.STATE_BUFFERING -> ReadyState.HAVE_METADATA
                    isRenderingPending() -> ReadyState.HAVE_METADATA
                    playbackState != Player.STATE_READY && playbackState != Player.STATE_ENDED -> ReadyState.HAVE_NOTHING
                    else -> ReadyState.HAVE_FUTURE_DATA
                }
            } else {
                ReadyState.HAVE_NOTHING
            }
        )
        // Reaching HAVE_FUTURE_DATA closes an open seek with SEEKED and an immediate TIMEUPDATE;
        // updatePlaying does the same if playing starts first.
        if (readyState >= ReadyState.HAVE_FUTURE_DATA && seeking) {
            val currentTime = getCurrentTime()
            seeking = false
            lastSeekTime = currentTime
            dispatchEvent(SeekedEvent(Date(), currentTime))
            maybeDispatchTimeUpdate()
        }
    }

    /**
     * The tag listener is removed first, so a later tag toggle does not post to the cancelled
     * scope or the released player. Cancelling the scope also stops the time-update loop.
     */
    override fun destroy(callback: ResultCallback<Void?>?) {
        Logger.removeTagEnabledListener(logTagWatcher)
        metrics.destroy()
        exoplayer.release()
        latencyManager.destroy()
        hesp.destroy()
        scope.cancel()
        super.destroy(callback)
    }

    /**
     * Posts to the main scope, then marks the text track whose format equals trackFormat as
     * errored and disables it. A format with no matching adapter changes nothing. The returned Job
     * lets callers wait for the change or cancel it.
     */
    internal fun errorTextTrack(trackFormat: Format): Job = scope.launch {
        val adapter = textTrackMap.entries.firstOrNull { it.value.format == trackFormat }?.value
        adapter?.track?.let { track ->
            track.readyState = TextTrackReadyState.ERROR
            track.mode = TextTrackMode.DISABLED
        }
    }

    override fun getAbr(): Abr = abr

    /**
     * Wall-clock time of the current position, as the window start time plus the ExoPlayer
     * position. Example: a start of 1 000 000 000 ms and a position of 5 000 give Date(1 000 005
     * 000). Null for placeholder windows and for windows without a start time.
     */
    override fun getCurrentProgramDateTime(): Date? {
        val window = window
        val windowStartTimeMs = if (!window.isPlaceholder) {
            window.windowStartTimeMs.takeIf { it != C.TIME_UNSET }
        } else {
            null
        }
        return windowStartTimeMs?.let { Date(exoplayer.currentPosition + it) }
    }

    /**
     * Example: a position of 5 000 ms with windowAbsolutePositionMs at 120 000 returns 125.0.
     */
    override fun getCurrentTime(): Double {
        val exoplayerMs = exoplayer.currentPosition
        return (exoplayerMs + windowAbsolutePositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
    }

    override fun getDuration() = duration

    override fun getError(): String? = error?.message

    override fun getHespApi(): HespApi = hesp

    override fun getLatencyManager(): LatencyManager = latencyManager

    override fun getMetrics(): Metrics = metrics

    override fun getPlaybackRate() = exoplayer.playbackParameters.speed.toDouble()

    /**
     * Includes the stretch in progress whenever ExoPlayer is currently playing.
     */
    override fun getPlayed(): TimeRanges = getPlayedRanges(exoplayer.isPlaying)

    override fun getPreload() = preload

    override fun getSeekable(): TimeRanges = seekable

    override fun getSource() = source

    override fun getSurface() = surface

    override fun getVideoHeight() = exoplayer.videoSize.height

    override fun getVideoWidth() = exoplayer.videoSize.width

    override fun getVolume() = volume

    /**
     * True after pausing at the end of a playlist item, or in STATE_ENDED with a source once
     * rendering is no longer pending, so a prepared but not yet rendered item is not reported as
     * ended.
     */
    override fun isEnded() =
        isPausedAfterEnd || (exoplayer.playbackState == Player.STATE_ENDED && source != null && !isRenderingPending())

    override fun isMuted() = muted

    /**
     * Idle and ended count as paused. Otherwise the player is paused only when neither ExoPlayer's
     * playWhenReady nor a deferred play request is set, so play reports unpaused at once even
     * while rendering is still being enabled.
     */
    override fun isPaused(): Boolean {
        val playbackState = exoplayer.playbackState
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            return !exoplayer.playWhenReady && !playWhenRendering
        }
        return true
    }

    override fun isSeeking() = seeking

    /**
     * Runs block with updateTrackSelection held back, then pushes parameters once when the
     * outermost block exits, even if block throws. Nested calls, such as the selection setters
     * inside reset's block, collapse into that single update.
     */
    internal inline fun mutateTrackSelection(block: () -> Unit) {
        try {
            pendingTrackSelectionMutations++
            block()
        } finally {
            pendingTrackSelectionMutations--
            updateTrackSelection()
        }
    }

    /**
     * Folds the current stretch into played before stopping, and drops any deferred play so
     * finishEnableRendering does not start playback.
     */
    override fun pause() {
        played = getPlayedRanges(exoplayer.isPlaying)
        playWhenRendering = false
        exoplayer.pause()
        notifyPausedChanged()
    }

    /**
     * If renderers are off, turns them on and records the request, so playback waits for
     * onTracksChanged through playWhenRendering. An ended item restarts from its default position.
     * LOADSTART fires only if the player was idle.
     */
    override fun play() {
        if (!renderingEnabled) {
            enableRenderingRequested = true
            mutateTrackSelection { renderingEnabled = true }
        }
        dispatchLoadStartIfIdle()
        if (isEnded()) {
            exoplayer.seekToDefaultPosition()
        }
        if (isRenderingPending()) {
            playWhenRendering = true
        } else {
            exoplayer.play()
        }
        notifyPausedChanged()
    }

    /**
     * With no current source this is a plain setSource. Otherwise the first typed source is
     * appended to the playlist and pauseAtEndOfMediaItems is set, so the current item pauses at
     * its end, which onPlayWhenReadyChanged reports as ENDED, until switchToPreloaded moves on.
     * The appended item gets no latency configuration, and its headers and bitrate limits are not
     * applied.
     */
    override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {
        if (getSource() == null) {
            setSource(source, config, ResultCallback { })
            return
        }
        val typedSource = source.sources.first()
        exoplayer.pauseAtEndOfMediaItems = true
        val type = typedSource.type ?: SourceTypeUtil.guessSourceTypeFromUrl(typedSource.src)
        val mediaItem = createMediaItem(typedSource, type, null, source)
        exoplayer.addMediaItem(mediaItem)
    }

    /**
     * Returns the player to its no-source state. All track-selection fields and the media items
     * are cleared inside one mutateTrackSelection block, which gives a single parameter update.
     * The player is then paused, and it is stopped when it is active or failed, except under AUTO
     * preload with no error.
     */
    override fun reset(callback: ResultCallback<Void?>?) {
        source = null
        typedSource = null
        duration = Double.NaN
        played = InternalTimeRanges.empty()
        seeking = false
        seekable = InternalTimeRanges.empty()
        window = Timeline.Window().also { it.isPlaceholder = true }
        windowAbsolutePositionMs = 0L
        lastBufferedPosition = 0L
        lastSeekTime = 0.0
        lastSeekableStart = 0.0
        lastTimeUpdate = Double.NaN
        lastDrmInitData = null
        lastPaused = true
        hasTracks = false
        trackSelector.reset()
        audioTrackMap.clear()
        videoTrackMap.clear()
        textTrackMap.clear()
        readingVideoFormat.clear()
        readingAudioFormat.clear()
        metadataTrackMap.clear()
        thumbnailTrack?.destroy()
        thumbnailTrack = null
        isPausedAfterEnd = false
        error = null
        metrics.reset()
        dateRangeExtractor.reset()
        textTrackCueUpdater.reset()
        mutateTrackSelection {
            audioEnabled = true
            videoEnabled = true
            textEnabled = true
            audioSelectionOverride = null
            videoSelectionOverride = null
            textSelectionOverride = null
            metadataSelectionOverrides.clear()
            maxBitrate = null
            preferredAudioLanguages = emptyArray()
            preferredTextLanguages = emptyArray()
            exoplayer.clearMediaItems()
        }
        httpDataSourceFactory.setDefaultRequestProperties(emptyMap())
        pause()
        if ((preload != PreloadType.AUTO || exoplayer.playerError != null) &&
            (exoplayer.playbackState != Player.STATE_IDLE || exoplayer.playerError != null)
        ) {
            exoplayer.stop()
        }
        super.reset(callback)
    }

    /**
     * Seeks to a wall-clock time in the current window. The target is stored first, so
     * onTimelineChanged can retry when the window start is not known yet; it is cleared once the
     * seek happens, and a null argument clears it outright. Example: a target of 1 000 030 000 ms
     * with a window start of 1 000 000 000 seeks to 30 000 ms. Targets before the window start
     * clamp to 0.
     */
    override fun setCurrentProgramDateTime(currentProgramDateTime: Date?) {
        seekWhenReadyProgramDateTime = currentProgramDateTime
        val targetMs = currentProgramDateTime?.time ?: return
        val window = window
        val windowMs = (if (!window.isPlaceholder) {
            window.windowStartTimeMs.takeIf { it != C.TIME_UNSET }
        } else {
            null
        }) ?: return
        seekWhenReadyProgramDateTime = null
        val exoplayerMs = (targetMs - windowMs).coerceAtLeast(0)
        if (!renderingEnabled) {
            enableRenderingRequested = true
            mutateTrackSelection { renderingEnabled = true }
        }
        dispatchLoadStartIfIdle()
        exoplayer.seekTo(exoplayerMs)
    }

    /**
     * Converts an API time in seconds to an ExoPlayer position. An infinite time with a finite
     * duration becomes 0. When seekable ranges exist the time is clipped into them, and then the
     * window offset is subtracted. Example: with seekable [120, 180], a request for 200 clips to
     * 180 and seeks to 180 000 - 120 000 = 60 000 ms. A value still not finite seeks with
     * TIME_UNSET, which means the default position.
     */
    override fun setCurrentTime(currentTime: Double) {
        played = getPlayedRanges(exoplayer.isPlaying)

        var seekTimeSeconds = currentTime
        if (seekTimeSeconds.isInfinite() && duration.absoluteValue <= Double.MAX_VALUE) {
            seekTimeSeconds = 0.0
        }
        if (seekable.isNotEmpty()) {
            seekTimeSeconds = seekable.clipToNearest(seekTimeSeconds)
        }
        val seekTimeExo = if (seekTimeSeconds.absoluteValue <= Double.MAX_VALUE) {
            seekTimeSeconds.seconds.inWholeMilliseconds - windowAbsolutePositionMs
        } else {
            C.TIME_UNSET
        }
        // A seek also turns rendering on, so seeking under preload NONE or METADATA starts loading
        // and rendering.
        if (!renderingEnabled) {
            enableRenderingRequested = true
            mutateTrackSelection { renderingEnabled = true }
        }
        dispatchLoadStartIfIdle()
        exoplayer.seekTo(seekTimeExo)
    }

    /**
     * Only ExoPlayer's volume drops to 0; the stored volume stays for getVolume and for unmuting.
     */
    override fun setMuted(muted: Boolean) {
        this.muted = muted
        val volume = if (muted) 0F else volume.toFloat()
        exoplayer.volume = volume
    }

    /**
     * Zero and negative rates are ignored; a rate that is accepted is reported back through
     * onPlaybackParametersChanged.
     */
    override fun setPlaybackRate(playbackRate: Double) {
        if (playbackRate <= 0) {
            return
        }
        exoplayer.playbackParameters = exoplayer.playbackParameters.withSpeed(playbackRate.toFloat())
    }

    override fun setPreload(preload: PreloadType) {
        this.preload = preload
        updatePreload()
    }

    /**
     * Loads the first typed source of the description; a null or empty description stops the
     * player instead. Latency settings come from the source, or from the HESP default for HESP. If
     * a cache download task exists for the same URL, its bandwidth and preferred languages drive
     * selection. Unless preload is AUTO, the player is stopped and rendering turned off before the
     * item is set, so updatePreload decides how far loading goes. Both source-change events and
     * the callback fire in every case.
     */
    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void?>?) {
        this.source = source
        val typedSource = source?.sources?.firstOrNull()
        if (source != null && typedSource != null) {
            this.typedSource = typedSource
            val type = typedSource.type ?: SourceTypeUtil.guessSourceTypeFromUrl(typedSource.src)
            val latencyConfiguration = typedSource.latencyConfiguration ?: when (type) {
                SourceType.HESP -> DEFAULT_HESP_LATENCY_CONFIGURATION
                else -> null
            }
            val mediaItem = createMediaItem(typedSource, type, latencyConfiguration, source)

            source.abr?.maxBitrate?.let { maxBitrate = it.toInt().toLong() }
            this.source?.sources?.firstOrNull()?.src?.let { src ->
                val cache = ValsaFenGlobal.getSharedInstance(context).cache
                cache.tasks.findBySource(src)?.let { task ->
                    val parameters = task.parameters
                    val preferredTrackSelection = parameters.preferredTrackSelection
                    mutateTrackSelection {
                        val bandwidth = parameters.bandwidth!!
                        // Negative values and Long.MAX_VALUE mean no cap here, so they map to
                        // null.
                        maxBitrate = bandwidth.takeIf { it in 0L until Long.MAX_VALUE }
                        preferredAudioLanguages = preferredTrackSelection.audioTrackSelection
                        preferredTextLanguages = preferredTrackSelection.textTrackSelection
                    }
                }
            }

            latencyManager.setLatencyConfiguration(type, latencyConfiguration)
            bandwidthMeter.switchSourceType(type)
            httpDataSourceFactory.setDefaultRequestProperties(typedSource.headers ?: emptyMap())

            if (preload != PreloadType.AUTO) {
                if (exoplayer.playbackState != Player.STATE_IDLE || exoplayer.playerError != null) {
                    exoplayer.stop()
                }
                enableRenderingRequested = false
                mutateTrackSelection { renderingEnabled = false }
            }
            // Set only after the stop and the rendering change, so the new item is prepared under
            // the parameters that preload chose.
            exoplayer.setMediaItem(mediaItem)
            updatePreload()
        } else if (exoplayer.playbackState != Player.STATE_IDLE || exoplayer.playerError != null) {
            exoplayer.stop()
        }
        dispatchEvent(CurrentSourceChangeEventImpl(typedSource))
        dispatchEvent(SourceChangeEventImpl(Date(), source))
        callback?.onResult(null)
    }

    /**
     * Passed straight to ExoPlayer; null detaches the video output.
     */
    override fun setSurface(surface: Surface?) {
        this.surface = surface
        exoplayer.setVideoSurface(surface)
    }

    /**
     * Stored even while muted, so unmuting applies the new level.
     */
    override fun setVolume(volume: Double) {
        this.volume = volume
        val volumeFloat = if (muted) 0F else volume.toFloat()
        exoplayer.volume = volumeFloat
    }

    /**
     * Moves to the item added by preloadSource and clears the end-of-item pause; it does nothing
     * when there is no next item.
     */
    override fun switchToPreloaded() {
        if (exoplayer.hasNextMediaItem()) {
            isPausedAfterEnd = false
            exoplayer.seekToNextMediaItem()
            // The previous item is no longer needed once the preloaded one is current.
            exoplayer.removeMediaItem(0)
        }
    }

    /**
     * Merges the given overrides into metadataSelectionOverrides, one per track group: an override
     * equal to the stored one is skipped, and a different one replaces it. A non-metadata override
     * fails require with IllegalArgumentException. Because the loop runs inside
     * mutateTrackSelection, overrides merged before that failure are still pushed.
     */
    fun updateMetadataTrackSelections(metadataOverrides: List<TrackSelectionOverride>) = mutateTrackSelection {
        for (override in metadataOverrides) {
            require(override.mediaTrackGroup.type == C.TRACK_TYPE_METADATA)
            val oldOverride = metadataSelectionOverrides.firstOrNull { it.mediaTrackGroup == override.mediaTrackGroup }
            if (oldOverride != override) {
                if (oldOverride != null) {
                    metadataSelectionOverrides.remove(oldOverride)
                }
                metadataSelectionOverrides.add(override)
            }
        }
    }

    /**
     * Applies the preload level to the current source. NONE waits for play or a seek; METADATA
     * prepares the player with renderers still off; AUTO prepares it and, once the duration is
     * finite, also turns rendering on. NaN or infinite durations fall into the second AUTO branch.
     * updateSeekableRanges calls this again when the duration changes, which is how AUTO turns
     * rendering on after the first finite duration.
     */
    internal fun updatePreload() {
        if (source == null) {
            return
        }
        when (preload) {
            PreloadType.NONE -> {
            }
            PreloadType.METADATA -> {
                dispatchLoadStartIfIdle()
            }
            PreloadType.AUTO -> {
                if (duration.absoluteValue <= Double.MAX_VALUE) {
                    if (!renderingEnabled) {
                        enableRenderingRequested = true
                        mutateTrackSelection { renderingEnabled = true }
                    }
                    dispatchLoadStartIfIdle()
                } else {
                    dispatchLoadStartIfIdle()
                }
            }
        }
    }

    /**
     * Rebuilds ExoPlayer's track selection parameters from this class's fields. It starts from the
     * current parameters with every override cleared, so overrides that were removed do not
     * linger. It is skipped while a mutateTrackSelection batch is open. With rendering off, audio,
     * video, text and metadata are disabled and no overrides are applied; image tracks are always
     * disabled.
     */
    internal fun updateTrackSelection() {
        if (pendingTrackSelectionMutations > 0) return
        val builder = AbrTrackSelector.AbrParameters.AbrParametersBuilder(exoplayer.trackSelectionParameters)
        builder.setTunnelingEnabled(config.isTunnelingEnabled)
        builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        builder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
        builder.clearOverridesOfType(C.TRACK_TYPE_METADATA)
        builder.clearOverridesOfType(C.TRACK_TYPE_IMAGE)
        builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !renderingEnabled || !audioEnabled)
        builder.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !renderingEnabled || !videoEnabled)
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !renderingEnabled)
        builder.setTrackTypeDisabled(C.TRACK_TYPE_METADATA, !renderingEnabled)
        builder.setTrackTypeDisabled(C.TRACK_TYPE_IMAGE, true)
        // With text disabled, only forced text tracks remain selectable.
        builder.setIgnoredTextSelectionFlags(if (textEnabled) 0 else C.SELECTION_FLAG_FORCED.inv())
        maxBitrate?.let { maxBitrate ->
            val maxBitrateInt = maxBitrate.toInt()
            builder.setMaxAudioBitrate(maxBitrateInt)
            builder.setMaxVideoBitrate(maxBitrateInt)
        }
        if (renderingEnabled) {
            audioSelectionOverride?.let { override -> builder.setOverrideForType(override) }
            videoSelectionOverride?.let { override -> builder.setOverrideForType(override) }
            textSelectionOverride?.let { override -> builder.setOverrideForType(override) }
            metadataSelectionOverrides.forEach { builder.addOverride(it) }
        }
        // Cached-download languages take priority; otherwise the override's first format language
        // is preferred, and null clears the preference.
        if (preferredAudioLanguages.isEmpty()) {
            val language = audioSelectionOverride?.firstFormat?.language
            builder.setPreferredAudioLanguage(language)
        } else {
            builder.setPreferredAudioLanguages(*preferredAudioLanguages)
        }
        if (preferredTextLanguages.isEmpty()) {
            val language = textSelectionOverride?.firstFormat?.language
            builder.setPreferredTextLanguage(language)
        } else {
            builder.setPreferredTextLanguages(*preferredTextLanguages)
        }
        // The ABR strategy is read on every rebuild, so a strategy change takes effect on the next
        // update.
        builder.setAbrStrategy(abr.abrStrategy)
        val parameters = builder.build()
        exoplayer.trackSelectionParameters = parameters
    }

    /**
     * Returns played, plus the stretch [lastSeekTime, now] when asked for and not seeking.
     * Example: played [0, 10], lastSeekTime 30 and now 42 give [0, 10] and [30, 42]. Callers store
     * the result before a seek, pause or stall ends the stretch.
     */
    private fun getPlayedRanges(checkSeekingState: Boolean): InternalTimeRanges {
        val played = played
        if (checkSeekingState && !seeking) {
            val currentTime = getCurrentTime()
            if (lastSeekTime < currentTime) {
                val timeRange = TimeRange(lastSeekTime, currentTime, endInclusive = true)
                return played.union(InternalTimeRanges(listOf(timeRange)))
            }
        }
        return played
    }

    /**
     * Prepares the player and emits LOADSTART only for an idle player with a source, so repeated
     * calls from play, seeks and preload load once; a stopped or failed player is idle again and
     * loads anew.
     */
    fun dispatchLoadStartIfIdle() {
        if (source != null && exoplayer.playbackState == Player.STATE_IDLE) {
            exoplayer.prepare()
            dispatchEvent(
                LoadStartEvent(
                    PlayerEventTypes.LOADSTART,
                    Date()
                )
            )
        }
    }

    /**
     * One range from the current position to the buffered position in API seconds, or an empty set
     * when nothing is buffered ahead or rendering is pending. Example: a position of 5 000, a
     * buffered position of 12 000 and an offset of 120 000 give [125.0, 132.0].
     */
    override fun getBuffered(): InternalTimeRanges {
        val windowPosition = exoplayer.currentPosition
        val bufferPosition = if (isRenderingPending()) 0L else exoplayer.bufferedPosition
        return if (windowPosition < bufferPosition) {
            val start = (windowPosition + windowAbsolutePositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
            val end = (bufferPosition + windowAbsolutePositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
            InternalTimeRanges(listOf(TimeRange(start, end)))
        } else {
            InternalTimeRanges.empty()
        }
    }

    /**
     * Recomputes the window offset, the seekable range and the duration from a new timeline, and
     * is called on each timeline change. It returns early for an empty timeline, no current item
     * or a placeholder window, which keeps the previous offset and ranges.
     */
    fun updateSeekableRanges(timeline: Timeline) {
        if (timeline.isEmpty) return
        val windowIndex = exoplayer.currentMediaItemIndex
        if (windowIndex == C.INDEX_UNSET) return
        val window = window
        // Fills the shared window field in place, so the program-date-time methods and the
        // thumbnail track see the new window.
        timeline.getWindow(windowIndex, window)
        if (window.isPlaceholder) return
        check(!window.isPlaceholder)

        var positionMs = Util.usToMs(window.positionInFirstPeriodUs)
        if (positionMs == C.TIME_UNSET) {
            positionMs = 0L
        }
        val manifest = window.manifest
        if (manifest is DashManifest) {
            if (manifest.periodCount > 0) {
                positionMs += manifest.getPeriod(0).startMs
            }
        }
        windowAbsolutePositionMs = positionMs
        if (typedSource?.isHlsDateRange == true) {
            // Date ranges are extracted against the new offset, and only for sources flagged
            // isHlsDateRange.
            dateRangeExtractor.extract(window, windowAbsolutePositionMs)
        }

        val start = windowAbsolutePositionMs.milliseconds.toDouble(DurationUnit.SECONDS)
        // For live windows the seekable end is the window's default position, not its full
        // duration; an unknown duration gives [start, start]. Example: a live window at 100 s with
        // a default position of 50 000 ms gives [100, 150].
        val windowDurationMs = if (window.durationUs != C.TIME_UNSET) {
            if (window.isLive()) Util.usToMs(window.defaultPositionUs) else Util.usToMs(window.durationUs)
        } else {
            0L
        }
        val end = (windowAbsolutePositionMs + windowDurationMs).milliseconds.toDouble(DurationUnit.SECONDS)
        seekable = InternalTimeRanges(listOf(TimeRange(start, end, endInclusive = true)))
        thumbnailTrack?.handleTimeLineUpdate(window)

        // Remove cues that fell out of the seekable window
        if (start > lastSeekableStart) {
            textTrackMap.forEach { it.value.track.removeCuesBefore(start) }
            metadataTrackMap.forEach { it.value.track.removeCuesBefore(start) }
            dateRangeExtractor.track?.removeCuesBefore(start)
            thumbnailTrack?.removeCuesBefore(start)
        }
        // Stored even when the start moves back, so the next forward move is measured from the
        // latest start.
        lastSeekableStart = start

        // Live windows and windows of unknown length report an infinite duration.
        val durationSeconds = if (!window.isLive() && window.durationUs != C.TIME_UNSET) {
            window.durationUs.microseconds.toDouble(DurationUnit.SECONDS)
        } else {
            Double.POSITIVE_INFINITY
        }
        // DURATIONCHANGE fires only on a real change; the ready state and preload are re-evaluated
        // because both depend on duration.
        if (!durationSeconds.isNaN() && durationSeconds != duration) {
            duration = durationSeconds
            dispatchEvent(
                DurationChangeEvent(
                    PlayerEventTypes.DURATIONCHANGE,
                    Date(),
                    durationSeconds
                )
            )
            updateReadyState()
            updatePreload()
        }
        readingAudioFormat.entries.removeAll { (mediaPeriodId, _) ->
            timeline.getIndexOfPeriod(mediaPeriodId.periodUid) == C.INDEX_UNSET
        }
        readingVideoFormat.entries.removeAll { (mediaPeriodId, _) ->
            timeline.getIndexOfPeriod(mediaPeriodId.periodUid) == C.INDEX_UNSET
        }
    }

    /**
     * Builds the MediaItem for a typed source. A latency configuration, given in seconds, sets the
     * target, minimum and maximum live offsets in ms plus the playback speed limits; for example,
     * a target offset of 3 becomes 3 000 ms. Without one, only the source's liveOffset sets the
     * target. The source and the description's text tracks are packed into the metadata extras
     * bundle.
     */
    private fun createMediaItem(
        source: TypedSource,
        type: SourceType,
        configuration: LatencyConfiguration?,
        description: SourceDescription
    ): MediaItem {
        val liveConfigurationBuilder = MediaItem.LiveConfiguration.Builder()
        if (configuration != null) {
            liveConfigurationBuilder.setTargetOffsetMs(
                configuration.targetOffset.seconds.toLong(DurationUnit.MILLISECONDS)
            )
            liveConfigurationBuilder.setMinOffsetMs(
                configuration.minimumOffset.seconds.toLong(DurationUnit.MILLISECONDS)
            )
            liveConfigurationBuilder.setMaxOffsetMs(
                configuration.maximumOffset.seconds.toLong(DurationUnit.MILLISECONDS)
            )
            liveConfigurationBuilder.setMinPlaybackSpeed(configuration.minimumPlaybackRate.toFloat())
            liveConfigurationBuilder.setMaxPlaybackSpeed(configuration.maximumPlaybackRate.toFloat())
        } else {
            source.liveOffset?.let { liveOffset ->
                liveConfigurationBuilder.setTargetOffsetMs(
                    liveOffset.toDouble().seconds.toLong(DurationUnit.MILLISECONDS)
                )
            }
        }
        val mediaMetadata = MediaMetadata.Builder()
            .setExtras(TypedSourceBundle(source, description.textTracks).toBundle())
            .build()
        return MediaItem.Builder()
            .setUri(source.src)
            .setMimeType(type.asExoMimeType)
            .setLiveConfiguration(liveConfigurationBuilder.build())
            .setMediaMetadata(mediaMetadata)
            .build()
    }

    /**
     * Sends ExoPlayer's EventLogger output to Logcat and to the Logger's listeners. The tag is
     * checked again on each line because detaching this logger is posted to the main scope and
     * happens later.
     */
    internal inner class Media3LogAdapter : EventLogger() {
        override fun logd(msg: String) {
            val logger = Logger
            if (logger.isTagEnabled(TAG)) {
                Log.d(TAG, msg)
                logger.dispatchLog(Log.DEBUG, TAG, msg)
            }
        }

        override fun loge(msg: String) {
            val logger = Logger
            if (logger.isTagEnabled(TAG)) {
                Log.e(TAG, msg)
                logger.dispatchLog(Log.ERROR, TAG, msg)
            }
        }
    }

    /**
     * Handles format, DRM and track events whose EventTime tells which media period they concern.
     */
    private inner class AnalyticsEventListener : AnalyticsListener {

        override fun onAudioInputFormatChanged(
            eventTime: EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            val mediaPeriodId = eventTime.mediaPeriodId
            if (mediaPeriodId == eventTime.currentMediaPeriodId) {
                // The format change is happening in the currently playing media period.
                updateActiveAudioFormat(format)
                readingAudioFormat.remove(mediaPeriodId)
            } else if (mediaPeriodId != null) {
                // The format change is happening for another reading media period.
                readingAudioFormat[mediaPeriodId] = format
            }
            // New DRM init data in the format is announced whichever period it belongs to.
            format.drmInitData?.let { handleDrmInitData(it) }
        }

        override fun onDrmKeysLoaded(eventTime: EventTime) {
            handleContentProtectionSuccess()
        }

        override fun onDrmKeysRestored(eventTime: EventTime) {
            handleContentProtectionSuccess()
        }

        override fun onDrmSessionManagerError(eventTime: EventTime, error: Exception) {
            // Failures from the license callback are classed as license acquisition errors and all
            // others as MediaDrm errors before being mapped to an API code.
            val errorSource = if (error is MediaDrmCallbackException) DrmUtil.ERROR_SOURCE_LICENSE_ACQUISITION else DrmUtil.ERROR_SOURCE_EXO_MEDIA_DRM
            val exoErrorCode = DrmUtil.getErrorCodeForMediaDrmException(error, errorSource)
            handleContentProtectionError(fromExoErrorCode(exoErrorCode), error)
        }

        /**
         * Order matters: tracks are added and pruned first, so finishEnableRendering computes the
         * ready state from the new lists; then formats stored for the period that is now current
         * are applied to their freshly bound adapters.
         */
        override fun onTracksChanged(eventTime: EventTime, tracks: Tracks) {
            updateTracks(tracks)
            pruneTracks(tracks)
            finishEnableRendering()
            // Now that the track info was resolved, reflect the currently playing track in the properties
            val currentMediaPeriodId = eventTime.currentMediaPeriodId
            readingVideoFormat.remove(currentMediaPeriodId)?.let { updateActiveVideoFormat(it) }
            readingAudioFormat.remove(currentMediaPeriodId)?.let { updateActiveAudioFormat(it) }
        }

        override fun onVideoInputFormatChanged(
            eventTime: EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            val mediaPeriodId = eventTime.mediaPeriodId
            if (mediaPeriodId == eventTime.currentMediaPeriodId) {
                // The format change is happening in the currently playing media period.
                updateActiveVideoFormat(format)
                readingVideoFormat.remove(mediaPeriodId)
            } else if (mediaPeriodId != null) {
                // The format change is happening for another reading media period.
                readingVideoFormat[mediaPeriodId] = format
            }
            format.drmInitData?.let { handleDrmInitData(it) }
        }

        /**
         * Only sessions that open with keys count as success here; other sessions report success
         * later through the keys-loaded or keys-restored callbacks.
         */
        override fun onDrmSessionAcquired(eventTime: EventTime, state: Int) {
            if (state == DrmSession.STATE_OPENED_WITH_KEYS) {
                handleContentProtectionSuccess()
            }
        }
    }

    /**
     * Accepts a description by the type of its first typed source, guessing the type from the URL
     * when none is given; a description with no typed sources is refused. The when covers every
     * SourceType explicitly, so a new type needs a decision here.
     */
    object Media3ContentPlayerFactory : ContentPlayerFactory {
        override fun canPlaySource(source: SourceDescription): Boolean {
            val typedSource = source.sources.firstOrNull() ?: return false
            val type = typedSource.type ?: SourceTypeUtil.guessSourceTypeFromUrl(typedSource.src)
            return when (type) {
                SourceType.DASH,
                SourceType.HLS,
                SourceType.HLSX,
                SourceType.MP4,
                SourceType.AAC,
                SourceType.MKV,
                SourceType.MP3,
                SourceType.WAV,
                SourceType.HESP -> true
                SourceType.ZALVINIX,
                SourceType.MILLICAST -> false
            }
        }

        override fun createPlayer(
            context: Context,
            viewsHolder: PlayerRenderingManager,
            config: ValsaFenConfig,
            lifecycleManager: LifecycleManager,
            network: NetworkClient
        ): ContentPlayer {
            // The content-protection provider comes from the shared global instance, not from the
            // caller.
            return Media3ContentPlayer(
                context,
                viewsHolder,
                config,
                network,
                ValsaFenGlobalImpl.getSharedInstance(context).contentProtectionIntegrationInitProvider
            )
        }

        override val contentPlayerType = ContentPlayerType.MEDIA3
    }

    /**
     * Attaches or detaches the event logger when TAG is toggled, posting the change to the main
     * scope where the player is driven.
     */
    internal inner class LogTagWatcher(internal val listener: Media3LogAdapter) : TagEnabledListener {

        override fun onTagDisabled(tag: String) {
            if (tag == TAG) {
                scope.launch {
                    exoplayer.removeAnalyticsListener(listener)
                }
            }
        }

        override fun onTagEnabled(tag: String) {
            if (tag == TAG) {
                scope.launch {
                    exoplayer.addAnalyticsListener(listener)
                }
            }
        }
    }

    /**
     * Forwards Player callbacks to the update methods of the enclosing class.
     */
    private inner class PlayerEventListener : Player.Listener {

        override fun onIsLoadingChanged(isLoading: Boolean) {
            updateBuffered()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updatePlaying(isPlaying)
        }

        override fun onMetadata(metadata: Metadata) {
            updateMetadata(metadata)
        }

        /**
         * Ignored while there is no source. A pause caused by reaching the end of an item, which
         * pauseAtEndOfMediaItems enables in preloadSource, sets isPausedAfterEnd and emits ENDED;
         * any other change clears the flag.
         */
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (source == null) {
                return
            }
            isPausedAfterEnd = reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
            if (isPausedAfterEnd) {
                dispatchEvent(
                    EndedEvent(
                        Date(),
                        getCurrentTime()
                    )
                )
            }
            notifyPausedChanged()
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            dispatchEvent(
                RateChangeEventImpl(
                    Date(), getCurrentTime(), getPlaybackRate()
                )
            )
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            updatePlaybackState()
        }

        override fun onPlayerError(error: PlaybackException) {
            handleError(error)
        }

        /**
         * The first rendered frame removes the views holder's shutter.
         */
        override fun onRenderedFirstFrame() {
            viewsHolder.removeShutter()
        }

        /**
         * Seekable ranges are updated first, so the buffered check and any pending
         * program-date-time seek use the new window offset and start time.
         */
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            updateSeekableRanges(timeline)
            updateBuffered()
            seekWhenReadyProgramDateTime?.let { setCurrentProgramDateTime(it) }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize == VideoSize.UNKNOWN) return
            // The views holder is sized before RESIZE fires, so listeners see the new layout size
            // already applied.
            viewsHolder.setSize(videoSize.width, videoSize.height)
            dispatchEvent(
                ResizeEventImpl(
                    Date(),
                    getCurrentTime(),
                    videoSize.width,
                    videoSize.height
                )
            )
        }

        /**
         * Reports the stored volume rather than ExoPlayer's, so muting emits the level that
         * unmuting would restore.
         */
        override fun onVolumeChanged(volume: Float) {
            dispatchEvent(
                VolumeChangeEventImpl(
                    Date(), getCurrentTime(), this@Media3ContentPlayer.volume
                )
            )
        }

        override fun onCues(cueGroup: CueGroup) {
            updateCues(cueGroup)
        }

        /**
         * Seek and seek-adjustment discontinuities open a seek; startSeeking drops the second
         * report when both land on the same position.
         */
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            when (reason) {
                Player.DISCONTINUITY_REASON_SEEK,
                Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT -> {
                    startSeeking()
                }
            }
        }
    }
}

/**
 * Helpers that let updateTracks and pruneTracks set an adapter's availability and track group as
 * plain calls.
 */
private fun AbstractMediaTrackAdapter<*>.setAvailable(available: Boolean) { isAvailable = available }

private fun AbstractMediaTrackAdapter<*>.setTrackGroup(group: Tracks.Group) { trackGroup = group }
