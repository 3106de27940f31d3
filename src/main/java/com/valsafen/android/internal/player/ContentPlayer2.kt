package com.valsafen.android.internal.player

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import com.valsafen.android.api.Integration
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.cast.Cast
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.player.Player
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.SharedContexts
import com.valsafen.android.internal.activity.ActivityTracker
import com.valsafen.android.internal.ads.AdsController
import com.valsafen.android.internal.cast.CastPlayer
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.integration.ContentPlayerIntegrationManager
import com.valsafen.android.internal.license.PlayerLicenseHandler
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.track.texttrack.SubtitleViewController
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackList
import com.valsafen.android.internal.subtitles.ui.SubtitleView
import com.valsafen.android.internal.util.LoggerImpl
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager

/**
 * The public player of a ValsaFenView: the integration manager over the delegating player, with
 * the rendering manager, the subtitle view, the licence checks and the impression tracker joined
 * to it. Its listeners hear every event of the inner player.
 */
@Suppress("UNCHECKED_CAST")
class ContentPlayer2(context: Context, internal val config: ValsaFenConfig, container: FrameLayout) :
    EventDispatcher<PlayerEvent>(), Player {

    private val lifecycleManager = LifecycleManager(context.applicationContext as Application)
    private val network = NetworkClient(context, config.network)
    private val renderingManager = PlayerRenderingManager(context, network, container)
    private val registry = ContentPlayerRegistry()
    private val adsController = AdsController()
    /**
     * Routes to the cast session while one runs, and to the content player otherwise.
     */
    private val castPlayer = CastPlayer(
        DelegatingContentPlayer(context, renderingManager, config, lifecycleManager, network, registry),
        container, config, lifecycleManager, PlayerResultCallback(this, 0)
    )
    internal val contentPlayer = ContentPlayerIntegrationManager(castPlayer, lifecycleManager, adsController, registry)
    private val castKey: Any = container
    private val subtitleView = SubtitleView(context)
    private val subtitleViewController: SubtitleViewController
    internal val licenseHandler: PlayerLicenseHandler
    private val sourceLoader = SourceLoader(this)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Whether the app last asked to play rather than pause.
     */
    private var playRequested = false

    /**
     * Whether the app had asked to play when it paused.
     */
    private var resumePlayback = false

    val textTracks: TextTrackList
        get() = contentPlayer.textTracks

    init {
        renderingManager.setContentPlayer(contentPlayer)
        renderingManager.addView(subtitleView)
        // Every concrete player event is an Event too, which is what PlayerEventListener takes.
        contentPlayer.addAllEventListener(PlayerEventListener(this, 1) as EventListener<PlayerEvent>)
        val playbackListener = PlayerEventListener(this, 0) as EventListener<PlayerEvent>
        contentPlayer.addEventListener(PlayerEventTypes.PLAY, playbackListener)
        contentPlayer.addEventListener(PlayerEventTypes.PAUSE, playbackListener)
        subtitleViewController = SubtitleViewController(subtitleView, this)
        licenseHandler = PlayerLicenseHandler(this, config)
        licenseHandler.selectLicense()
        SharedContexts.valsafenViewSharedContext().castPlayersByView[castKey] = castPlayer
        (context as? Activity)?.let { ActivityTracker.init(it) }
        // ZalviNix sources are resolved through the distribution API into the endpoint's stream.
        contentPlayer.addIntegration(
            ZalviNixIntegrationImpl(DummyContentPlayer(), network, lifecycleManager, this, config.distributionUrl)
        )
        // Sources with a DVR configuration play as a live and a DVR player on one timeline.
        contentPlayer.addIntegration(DvrIntegration(renderingManager, network, lifecycleManager, context, registry))
    }

    override fun getSource(): SourceDescription? = contentPlayer.source

    override fun setSource(source: SourceDescription?) = sourceLoader.load(source)

    override fun play() = contentPlayer.play()

    override fun pause() = contentPlayer.pause()

    override fun isPaused(): Boolean = contentPlayer.isPaused

    override fun getCurrentTime(): Double = contentPlayer.currentTime

    override fun setCurrentTime(currentTime: Double) {
        contentPlayer.currentTime = currentTime
    }

    override fun getReadyState(): ReadyState = contentPlayer.readyState

    override fun getAds(): Ads = adsController

    override fun addIntegration(integration: Integration) = contentPlayer.addIntegration(integration)

    override fun getCast(): Cast = castPlayer.cast

    val isInvalid: Boolean
        get() = contentPlayer.isInvalid

    fun invalidatePlayer(exception: ValsaFenException) = contentPlayer.invalidatePlayer(exception)

    /**
     * PLAY and PAUSE of the inner player record what the app asked for last.
     */
    fun onPlaybackEvent(event: PlayerEvent) {
        playRequested = event.type == PlayerEventTypes.PLAY
    }

    /**
     * Called once the inner player, or the cast session, has taken a source, or has been unloaded.
     */
    fun onResultReady(result: Void?) {
        if (LoggerImpl.isTagEnabled(TAG)) {
            val log = "Source set: " + contentPlayer.source?.sources?.firstOrNull()?.src
            Log.i(TAG, log)
            LoggerImpl.dispatchLog(Log.INFO, TAG, log)
        }
    }

    /**
     * Called once the inner player is destroyed: the rendering views go with it.
     */
    fun onResultReceived(result: Void?) {
        renderingManager.destroy()
    }

    fun onPause() {
        resumePlayback = playRequested
        mainHandler.post(PlayPauseRunnable(this, 1))
    }

    fun onResume() {
        if (resumePlayback) mainHandler.post(PlayPauseRunnable(this, 0))
    }

    fun destroy() {
        SharedContexts.valsafenViewSharedContext().castPlayersByView.remove(castKey)
        subtitleViewController.destroy()
        removeAllEventListeners()
        contentPlayer.destroy(false, PlayerResultCallback(this, 1))
    }

    private companion object {
        const val TAG = "ContentPlayer2"
    }
}
