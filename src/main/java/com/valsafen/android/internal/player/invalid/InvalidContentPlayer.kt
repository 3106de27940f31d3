/*
 * Stands in as a content player that holds a fixed exception instead of playable media. Playback
 * queries return empty or neutral values and most setters ignore their input; only the surface is
 * stored, and changing it asks the rendering manager to invalidate. Starting playback or setting a
 * source plays nothing and instead dispatches a PlayerErrorEvent carrying the exception, so
 * listeners learn of the failure through the normal event path. The nested factory claims no
 * source and cannot build players, so instances have to be constructed directly.
 */
package com.valsafen.android.internal.player.invalid

import android.content.Context
import android.view.Surface
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.hesp.NoOpHespApi
import com.valsafen.android.internal.latency.LatencyManagerImpl
import com.valsafen.android.internal.metrics.MetricsImpl
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.AbstractContentPlayer
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.player.ContentPlayerType
import com.valsafen.android.internal.timerange.InternalTimeRanges
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager
import java.util.Date

/**
 * The exception is exposed through getError and through dispatched error events; viewsHolder is
 * used only to invalidate when the surface changes.
 */
internal class InvalidContentPlayer(
    context: Context,
    private val exception: ValsaFenException,
    private val viewsHolder: PlayerRenderingManager,
) : AbstractContentPlayer() {

    /**
     * Each helper is created once per player, and its getter returns that same instance on every
     * call.
     */
    private val abr: Abr = DummyAbr()
    private val hespApi: HespApi = NoOpHespApi()
    private val latencyManager: LatencyManager = LatencyManagerImpl()
    private val metrics: Metrics = MetricsImpl()
    override fun getAbr(): Abr = abr
    /**
     * Empty ranges, zero time and zero duration describe a player with no media loaded.
     */
    override fun getBuffered(): TimeRanges = InternalTimeRanges.empty()
    override fun getPlayed(): TimeRanges = InternalTimeRanges.empty()
    override fun getSeekable(): TimeRanges = InternalTimeRanges.empty()
    override fun getCurrentProgramDateTime(): Date? = null
    override fun setCurrentProgramDateTime(currentProgramDateTime: Date?) {}
    override fun getCurrentTime(): Double = 0.0
    override fun setCurrentTime(currentTime: Double) {}
    override fun getDuration(): Double = 0.0
    override fun getHespApi(): HespApi = hespApi
    override fun getLatencyManager(): LatencyManager = latencyManager
    override fun getMetrics(): Metrics = metrics
    override fun getPreload(): PreloadType = PreloadType.NONE
    override fun setPreload(preload: PreloadType) {}
    override fun isMuted(): Boolean = false
    override fun setMuted(muted: Boolean) {}
    /**
     * HAVE_NOTHING is consistent with the empty buffered ranges, since no media data exists.
     */
    override fun getReadyState(): ReadyState = ReadyState.HAVE_NOTHING
    override fun getPlaybackRate(): Double = 0.0
    override fun setPlaybackRate(playbackRate: Double) {}
    override fun getSource(): SourceDescription? = null
    override fun getVideoHeight(): Int = 0
    override fun getVideoWidth(): Int = 0
    /**
     * Volume reads as full level 1.0; because setVolume discards its value, reading back after a
     * write still gives 1.0.
     */
    override fun getVolume(): Double = 1.0
    override fun setVolume(volume: Double) {}

    private var surface: Surface? = null
    override fun getSurface(): Surface? = surface
    /**
     * The surface is the only state this player keeps, and each change, including to null,
     * triggers an invalidate.
     */
    override fun setSurface(surface: Surface?) {
        this.surface = surface
        viewsHolder.invalidate()
    }
    /**
     * Returns the held exception's message, which is null when the exception carries none.
     */
    override fun getError(): String? = exception.message

    /**
     * Each call dispatches a new error event stamped with the current time, so repeated calls
     * repeat the event and nothing else changes.
     */
    override fun play() {
        dispatchEvent(PlayerErrorEvent(Date(), exception))
    }

    /**
     * Ended, paused and invalid are fixed true, consistent with play never starting playback.
     */
    override fun isEnded(): Boolean = true
    override val isInvalid: Boolean get() = true
    override fun isPaused(): Boolean = true
    override fun isSeeking(): Boolean = false

    override fun pause() {}

    /**
     * The source, config and callback are not read and the callback is not called; any source,
     * including null, only dispatches the error event.
     */
    override fun setSource(
        source: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void?>?
    ) {
        dispatchEvent(PlayerErrorEvent(Date(), exception))
    }

    /**
     * canPlaySource is false for every source and createPlayer throws
     * UnsupportedOperationException, so this factory serves only to report the INVALID type.
     */
    object InvalidContentPlayerFactory : ContentPlayerFactory {
        override val contentPlayerType get() = ContentPlayerType.INVALID
        override fun canPlaySource(source: SourceDescription) = false
        override fun createPlayer(
            context: Context,
            viewsHolder: PlayerRenderingManager,
            config: ValsaFenConfig,
            lifecycleManager: LifecycleManager,
            network: NetworkClient,
        ): ContentPlayer = throw UnsupportedOperationException()
    }
}
