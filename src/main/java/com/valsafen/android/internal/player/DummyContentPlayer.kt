/*
 * Implements the content player contract without decoding or rendering anything. It keeps plain
 * fields for the state a real player would report, and dispatches the matching events through the
 * inherited dispatcher when setters, play, pause or invalidation change that state. Buffered,
 * played and seekable ranges are always empty, the ready state is always HAVE_NOTHING and the
 * video size is 0 by 0. Both source changes and teardown run reset first: setSource then stores
 * the new source and fires the source-change events, while destroy then drops every event
 * listener. The nested factory never claims a source, but it still builds an instance when asked.
 */
package com.valsafen.android.internal.player

import android.content.Context
import android.view.Surface
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ValsaFenException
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
import com.valsafen.android.internal.event.player.CurrentSourceChangeEventImpl
import com.valsafen.android.internal.event.player.SourceChangeEventImpl
import com.valsafen.android.internal.event.player.VolumeChangeEventImpl
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.event.player.PauseEvent
import com.valsafen.android.internal.event.player.PlayEvent
import com.valsafen.android.internal.event.player.RateChangeEventImpl
import com.valsafen.android.internal.hesp.NoOpHespApi
import com.valsafen.android.internal.latency.LatencyManagerImpl
import com.valsafen.android.internal.metrics.MetricsImpl
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.track.mediatrack.list.AudioTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.VideoTrackList
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackList
import com.valsafen.android.internal.timerange.InternalTimeRanges
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager
import com.valsafen.android.api.event.player.PlayerEvent
import java.util.Date

/**
 * An empty player that does nothing except firing events as if it is a proper player.
 */
open class DummyContentPlayer : EventDispatcherImpl<PlayerEvent>(), ContentPlayer {

    /**
     * This factory answers false to canPlaySource for every source, so choosing a player by source
     * never selects it, yet createPlayer ignores all its arguments and returns a new instance.
     */
    object DummyContentPlayerFactory : ContentPlayerFactory {
        override val contentPlayerType: ContentPlayerType
            get() = ContentPlayerType.DUMMY

        override fun canPlaySource(source: SourceDescription): Boolean = false

        override fun createPlayer(
            context: Context,
            viewsHolder: PlayerRenderingManager,
            config: ValsaFenConfig,
            lifecycleManager: LifecycleManager,
            network: NetworkClient,
        ): ContentPlayer = DummyContentPlayer()
    }

    override val audioTracks: AudioTrackList = AudioTrackList()
    override val videoTracks: VideoTrackList = VideoTrackList()
    override val textTracks: TextTrackList = TextTrackList()
    /**
     * Only invalidatePlayer sets this flag, and reset does not clear it, so an invalidated
     * instance stays invalid for its whole lifetime.
     */
    private var _isInvalid: Boolean = false

    private val _abr: Abr = com.valsafen.android.internal.abr.AbrImpl()
    override fun getAbr(): Abr = _abr

    /**
     * The value is only stored; changing it fires no event.
     */
    private var _aspectRatio: AspectRatio = AspectRatio.FIT
    override fun getAspectRatio(): AspectRatio = _aspectRatio
    override fun setAspectRatio(aspectRatio: AspectRatio) {
        _aspectRatio = aspectRatio
    }

    override fun getBuffered(): TimeRanges = InternalTimeRanges.empty()

    private var _currentProgramDateTime: Date? = null
    override fun getCurrentProgramDateTime(): Date? = _currentProgramDateTime
    override fun setCurrentProgramDateTime(currentProgramDateTime: Date?) {
        _currentProgramDateTime = currentProgramDateTime
        // This marks the player as seeking but leaves the current time unchanged, so the
        // SeekingEvent carries the old time; only reset clears the seeking flag again.
        _seeking = true
        dispatchEvent(com.valsafen.android.internal.event.player.SeekingEvent(Date(), getCurrentTime()))
    }

    private var _currentTime = 0.0
    override fun getCurrentTime(): Double = _currentTime
    override fun setCurrentTime(currentTime: Double) {
        // The time is stored as given, with no clamping to the duration (which stays NaN), and
        // seeking stays true until reset.
        _currentTime = currentTime
        _seeking = true
        dispatchEvent(com.valsafen.android.internal.event.player.SeekingEvent(Date(), currentTime))
    }

    /**
     * NaN reports an unknown duration; besides the initial value, only reset writes this field.
     */
    private var _duration = Double.NaN
    override fun getDuration(): Double = _duration

    /**
     * The whole exception is kept, but getError exposes only its message; reset sets it back to
     * null.
     */
    private var _error: ValsaFenException? = null
    override fun getError(): String? = _error?.message

    private val _hesp: HespApi = NoOpHespApi()
    override fun getHespApi(): HespApi = _hesp

    override fun isEnded(): Boolean = false

    private val _latencyManager: LatencyManager = LatencyManagerImpl()
    override fun getLatencyManager(): LatencyManager = _latencyManager

    private val _metrics: Metrics = MetricsImpl()
    override fun getMetrics(): Metrics = _metrics

    private var _muted = false
    override fun isMuted(): Boolean = _muted
    override fun setMuted(muted: Boolean) {
        _muted = muted
        // Muting reports a volume change that carries the unchanged volume value, not the muted
        // flag.
        dispatchEvent(VolumeChangeEventImpl(Date(), getCurrentTime(), getVolume()))
    }

    /**
     * The player starts paused, so the first play() fires a PlayEvent.
     */
    private var _paused = true
    override fun isPaused(): Boolean = _paused

    private var _playbackRate = 1.0
    override fun getPlaybackRate(): Double = _playbackRate
    override fun setPlaybackRate(playbackRate: Double) {
        _playbackRate = playbackRate
        // The rate is stored without any range check, so 0 or a negative value is accepted and
        // reported as given.
        dispatchEvent(RateChangeEventImpl(Date(), getCurrentTime(), playbackRate))
    }

    override fun getPlayed(): TimeRanges = InternalTimeRanges.empty()

    private var _preload: PreloadType = PreloadType.NONE
    override fun getPreload(): PreloadType = _preload
    override fun setPreload(preload: PreloadType) {
        _preload = preload
    }

    override fun getReadyState(): ReadyState = ReadyState.HAVE_NOTHING

    /**
     * Setting is ignored; the getter always answers SURFACE_VIEW.
     */
    override var renderingTarget: RenderingTarget
        get() = RenderingTarget.SURFACE_VIEW
        set(renderingTarget) {}

    override fun getSeekable(): TimeRanges = InternalTimeRanges.empty()

    private var _seeking = false
    override fun isSeeking(): Boolean = _seeking

    private var _source: SourceDescription? = null
    override fun getSource(): SourceDescription? = _source

    private var _surface: Surface? = null
    override fun getSurface(): Surface? = _surface
    override fun setSurface(surface: Surface?) {
        _surface = surface
    }

    override fun getVideoHeight(): Int = 0

    override fun getVideoWidth(): Int = 0

    /**
     * The volume is stored as given with no range check; for example, 1.5 is kept and reported in
     * the VolumeChangeEvent.
     */
    private var _volume = 1.0
    override fun getVolume(): Double = _volume
    override fun setVolume(volume: Double) {
        _volume = volume
        dispatchEvent(VolumeChangeEventImpl(Date(), getCurrentTime(), volume))
    }

    override val isInvalid: Boolean get() = _isInvalid

    /**
     * Runs reset first; reset's callback then removes all listeners and hands null to the caller's
     * callback. Because reset calls back synchronously, the whole chain finishes before destroy
     * returns.
     */
    override fun destroy(callback: ResultCallback<Void?>?) {
        reset(ResultCallback<Void?> { result -> clearEventListeners(this, callback, result) })
    }

    override fun addIntegration(integration: Integration) {
        // we don't support integrations
    }

    override fun getIntegration(integrationType: IntegrationType): Integration? {
        return null // we don't support integrations
    }

    override fun invalidatePlayer(exception: ValsaFenException) {
        // The invalid flag and the error are set before dispatch, so listeners already see
        // isInvalid true and the message from getError while handling the error event.
        _isInvalid = true
        _error = exception
        dispatchEvent(PlayerErrorEvent(Date(), exception))
    }

    override fun pause() {
        // This guard makes pause idempotent: a second call while already paused fires no second
        // PauseEvent.
        if (_paused) {
            return
        }

        _paused = true
        dispatchEvent(PauseEvent(Date(), getCurrentTime()))
    }

    override fun play() {
        // Likewise, play while already playing is a no-op and fires no second PlayEvent.
        if (!_paused) {
            return
        }

        _paused = false
        dispatchEvent(PlayEvent(Date(), getCurrentTime()))
    }

    override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {
    }

    override fun removeIntegration(integration: Integration) {
        // we don't support integrations
    }

    /**
     * Restores time, program date, duration, error, paused and seeking to their initial values and
     * clears the source. Aspect ratio, volume, muted, rate, preload, surface and the invalid flag
     * are kept. No events fire, and the callback runs synchronously with null.
     */
    override fun reset(callback: ResultCallback<Void?>?) {
        _currentTime = 0.0
        _currentProgramDateTime = null
        _duration = Double.NaN
        _error = null
        _paused = true
        _seeking = false
        _source = null

        callback?.onResult(null)
    }

    /**
     * The width and height are ignored; only the surface is stored.
     */
    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        this._surface = surface
    }

    /**
     * Reset runs before the new source is stored, so a source change also rewinds time to 0,
     * pauses and clears the error. Passing null leaves no source.
     */
    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void?>?) {
        reset(ResultCallback<Void?> { result -> applySource(this, source, callback, result) })
    }

    override fun switchToPreloaded() {}

    companion object {
        private fun applySource(player: DummyContentPlayer, description: SourceDescription?, callback: ResultCallback<Void?>?, result: Void?) {
            player._source = description
            // The current-source event gets the first entry of the description's source list, or
            // null when the description is null or the list is empty; it fires before the general
            // source-change event.
            player.dispatchEvent(CurrentSourceChangeEventImpl(description?.sources?.firstOrNull()))
            player.dispatchEvent(SourceChangeEventImpl(Date(), description))
            callback?.onResult(null)
        }

        @JvmStatic fun clearEventListeners(player: DummyContentPlayer, callback: ResultCallback<Void?>?, result: Void?) {
            player.removeAllEventListeners()
            callback?.onResult(null)
        }
    }
}
