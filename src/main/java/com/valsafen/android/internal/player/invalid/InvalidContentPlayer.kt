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
import com.valsafen.android.internal.event.player.ErrorEventImpl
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
 * Player used in place of a real content player when one cannot be used. Every getter reports an
 * empty, stopped state, and the held exception is surfaced through error events and the error
 * property.
 */
internal class InvalidContentPlayer(
    context: Context,
    private val exception: ValsaFenException,
    private val viewsHolder: PlayerRenderingManager,
) : AbstractContentPlayer() {

    /**
     * Created once per player; its values never change.
     */
    override val abr: Abr = DummyAbr()
    override val buffered: TimeRanges
        get() = InternalTimeRanges.empty()
    override val played: TimeRanges
        get() = InternalTimeRanges.empty()
    override val seekable: TimeRanges
        get() = InternalTimeRanges.empty()
    override var currentProgramDateTime: Date?
        get() = null
        set(currentProgramDateTime) {}
    override var currentTime: Double
        get() = 0.0
        set(currentTime) {}
    override val duration: Double
        get() = 0.0
    override val hespApi: HespApi = NoOpHespApi()
    override val latencyManager: LatencyManager = LatencyManagerImpl()
    override val metrics: Metrics = MetricsImpl()
    override var preload: PreloadType
        get() = PreloadType.NONE
        set(preload) {}
    override var isMuted: Boolean
        get() = false
        set(muted) {}
    override val readyState: ReadyState
        get() = ReadyState.HAVE_NOTHING
    override var playbackRate: Double
        get() = 0.0
        set(playbackRate) {}
    override val source: SourceDescription?
        get() = null
    override val videoHeight: Int
        get() = 0
    override val videoWidth: Int
        get() = 0
    override var volume: Double
        get() = 1.0
        set(volume) {}

    /**
     * Unlike the other setters, this one keeps the value, and it invalidates the rendering manager
     * so the views pick up the new surface.
     */
    override var surface: Surface? = null
        set(value) {
            field = value
            viewsHolder.invalidate()
        }
    /**
     * Null if the exception carries no message.
     */
    override val error: String? get() = exception.message

    /**
     * Each call dispatches a new error event stamped with the current time, so repeated play calls
     * report the same exception again.
     */
    override fun play() {
        dispatchEvent(ErrorEventImpl(Date(), exception))
    }

    /**
     * Reported as ended and paused at once so callers treat it as stopped and never as playing.
     */
    override val isEnded: Boolean get() = true
    override val isInvalid: Boolean get() = true
    override val isPaused: Boolean get() = true
    override val isSeeking: Boolean get() = false

    override fun pause() {}

    /**
     * The source, config and callback are ignored: the callback is never invoked, and the held
     * exception is reported as an error event instead.
     */
    override fun setSource(
        source: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void>?
    ) {
        dispatchEvent(ErrorEventImpl(Date(), exception))
    }

    /**
     * Never selected for a source because canPlaySource is always false, and createPlayer always
     * throws, so instances come only from the constructor.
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
