/*
 * Wraps another content player and delegates each property and command to it, so subclasses can
 * override selected members while the rest reach the wrapped instance. When forwardEvents is true,
 * the constructor registers one listener on the wrapped player. That listener re-dispatches each
 * event from this wrapper unless handleForwardedPlayerEvent consumes it. Destruction either
 * destroys the wrapped player or only detaches from it; in both cases it then marks the wrapper
 * destroyed, drops the wrapper's own listeners and unregisters the forwarding listener.
 */
package com.valsafen.android.internal.player

import android.view.Surface
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.event.EventDispatcherImpl
import com.valsafen.android.internal.player.track.mediatrack.list.AudioTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.VideoTrackList
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackList
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.api.event.player.PlayerEvent
import java.util.Date

open class ForwardingContentPlayer(var player: ContentPlayer, val forwardEvents: Boolean = true) :
    EventDispatcherImpl<PlayerEvent>(),
    ContentPlayer {

    /**
     * Only finishDestroy sets this flag. No delegating method here checks it, so callers must
     * invoke checkNotDestroyed themselves.
     */
    var isDestroyed = false
        private set

    /**
     * The listener is kept in a field so that finishDestroy can remove this exact instance; a new
     * lambda would not match the one that was registered.
     */
    val forwardPlayerEvent: EventListener<PlayerEvent> =
        EventListener<PlayerEvent> { event -> dispatchForwardedEvent(this, event) }

    /**
     * Registration happens in the constructor, so events from the wrapped player reach this
     * wrapper's listeners from the moment it exists.
     */
    init {
        if (forwardEvents) {
            player.addAllEventListener(forwardPlayerEvent)
        }
    }

    /**
     * The track lists are read once at construction, so they keep pointing at the constructor's
     * player even if player is reassigned later. The other members read player on every call.
     */
    override val audioTracks: AudioTrackList = this.player.audioTracks
    override val videoTracks: VideoTrackList = this.player.videoTracks
    override val textTracks: TextTrackList = this.player.textTracks
    override val isInvalid: Boolean get() = this.player.isInvalid

    override fun getAbr(): Abr = player.abr

    override fun getAspectRatio(): AspectRatio = player.aspectRatio

    override fun setAspectRatio(aspectRatio: AspectRatio) {
        player.setAspectRatio(aspectRatio)
    }

    override fun getBuffered(): TimeRanges = player.buffered

    override fun getCurrentProgramDateTime(): Date? = player.currentProgramDateTime

    override fun setCurrentProgramDateTime(currentProgramDateTime: Date?) {
        player.setCurrentProgramDateTime(currentProgramDateTime)
    }

    override fun getCurrentTime(): Double = player.currentTime

    override fun setCurrentTime(currentTime: Double) {
        player.setCurrentTime(currentTime)
    }

    override fun getDuration(): Double = player.duration

    override fun getError(): String? = player.error

    override fun getHespApi(): HespApi = player.hespApi

    override fun isEnded(): Boolean = player.isEnded

    override fun getLatencyManager(): LatencyManager = player.latencyManager

    override fun getMetrics(): Metrics = player.metrics

    override fun isMuted(): Boolean = player.isMuted

    override fun setMuted(muted: Boolean) {
        player.setMuted(muted)
    }

    override fun isPaused(): Boolean = player.isPaused

    override fun getPlaybackRate(): Double = player.playbackRate

    override fun setPlaybackRate(playbackRate: Double) {
        player.setPlaybackRate(playbackRate)
    }

    override fun getPlayed(): TimeRanges = player.played

    override fun getPreload(): PreloadType = player.preload

    override fun setPreload(preload: PreloadType) {
        player.setPreload(preload)
    }

    override fun getReadyState(): ReadyState = player.readyState

    override var renderingTarget: RenderingTarget
        get() = player.renderingTarget
        set(renderingTarget) {
            player.renderingTarget = renderingTarget
        }

    override fun getSeekable(): TimeRanges = player.seekable

    override fun isSeeking(): Boolean = player.isSeeking

    override fun getSource(): SourceDescription? = player.source

    override fun getSurface(): Surface? = player.surface

    override fun setSurface(surface: Surface?) {
        player.setSurface(surface)
    }

    override fun getVideoHeight(): Int = player.videoHeight

    override fun getVideoWidth(): Int = player.videoWidth

    override fun getVolume(): Double = player.volume

    override fun setVolume(volume: Double) {
        player.setVolume(volume)
    }

    fun checkNotDestroyed() {
        if (isDestroyed) {
            throw IllegalStateException("Must not be destroyed")
        }
    }

    /**
     * Marked final so that destroying through the interface always destroys the wrapped player;
     * subclasses customise teardown through the two-argument overload instead.
     */
    final override fun destroy(callback: ResultCallback<Void?>?) {
        destroy(false, callback)
    }

    /**
     * With detachOnly true, the wrapped player is left untouched and only this wrapper is torn
     * down, immediately. Otherwise cleanup waits for the wrapped player's destroy callback, so its
     * timing follows that player (for DummyContentPlayer it completes before the call returns).
     */
    open fun destroy(detachOnly: Boolean = false, callback: ResultCallback<Void?>?) {
        val onDestroyed = ResultCallback<Void?> { result -> finishDestroy(this, callback, result) }
        if (detachOnly) {
            onDestroyed.onResult(null)
            return
        }

        player.destroy(onDestroyed)
    }

    override fun addIntegration(integration: Integration) {
        player.addIntegration(integration)
    }

    override fun getIntegration(integrationType: IntegrationType): Integration? {
        return player.getIntegration(integrationType)
    }

    /**
     * Hook for subclasses: returning true swallows the event so it is not re-dispatched, while the
     * default lets every event through.
     */
    open fun handleForwardedPlayerEvent(event: PlayerEvent): Boolean {
        return false
    }

    override fun invalidatePlayer(exception: ValsaFenException) {
        player.invalidatePlayer(exception)
    }

    override fun pause() {
        player.pause()
    }

    override fun play() {
        player.play()
    }

    override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {
        player.preloadSource(source, config)
    }

    override fun removeIntegration(integration: Integration) {
        player.removeIntegration(integration)
    }

    override fun reset(callback: ResultCallback<Void?>?) {
        player.reset(callback)
    }

    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        player.setCustomSurface(surface, width, height)
    }

    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void?>?) {
        // The callback is handed straight to the wrapped player, so it completes whenever that
        // player finishes applying the source.
        player.setSource(source, config, callback)
    }

    override fun switchToPreloaded() {
        player.switchToPreloaded()
    }

    companion object {
        /**
         * Runs inside the wrapped player's dispatch and re-dispatches the same event object
         * through dispatchEventSync to this wrapper's listeners.
         */
        private fun dispatchForwardedEvent(forwardingPlayer: ForwardingContentPlayer, event: PlayerEvent) {
            if (forwardingPlayer.handleForwardedPlayerEvent(event)) {
                return
            }
            forwardingPlayer.dispatchEventSync(event)
        }

        /**
         * The flag is set first, then this wrapper's listeners are cleared, then the forwarding
         * listener is removed from the current player (only if it was added), and the callback
         * runs last. After this, events from the wrapped player no longer reach this wrapper.
         */
        @JvmStatic fun finishDestroy(forwardingPlayer: ForwardingContentPlayer, callback: ResultCallback<Void?>?, result: Void?) {
            forwardingPlayer.isDestroyed = true
            forwardingPlayer.removeAllEventListeners()
            if (forwardingPlayer.forwardEvents) {
                forwardingPlayer.player.removeAllEventListener(forwardingPlayer.forwardPlayerEvent)
            }
            callback?.onResult(null)
        }
    }
}
