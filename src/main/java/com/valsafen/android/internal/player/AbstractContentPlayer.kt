/*
 * Base class for content players. It keeps the audio, video and text track lists, the ready state,
 * the aspect ratio and a preloaded source with its config. updateReadyState turns each ready-state
 * change into the matching load and play events, and reset rewinds that state so the events can
 * fire again for the next source. preloadSource only stores its arguments, and switchToPreloaded
 * hands them to setSource. Integrations, rendering targets, custom surfaces and invalidation
 * belong to the wrapping player, so reaching them here throws IllegalStateException.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.event.player.CanPlayEventImpl
import com.valsafen.android.internal.event.player.CanPlayThroughEventImpl
import com.valsafen.android.internal.event.player.LoadedDataEventImpl
import com.valsafen.android.internal.event.player.LoadedMetadataEventImpl
import com.valsafen.android.internal.event.player.ReadyStateChangeEventImpl
import com.valsafen.android.internal.player.track.mediatrack.list.AudioTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.VideoTrackList
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackList
import com.valsafen.android.internal.util.ResultCallback
import android.view.Surface
import com.valsafen.android.api.event.player.PlayerEvent
import java.util.Date

abstract class AbstractContentPlayer : EventDispatcher<PlayerEvent>(), ContentPlayer {

    override val audioTracks = AudioTrackList()

    override val videoTracks = VideoTrackList()

    override val textTracks = TextTrackList()

    /**
     * Starts at HAVE_NOTHING and changes only through updateReadyState, which also dispatches the
     * related events.
     */
    private var readyState: ReadyState = ReadyState.HAVE_NOTHING
    private var aspectRatio: AspectRatio = AspectRatio.FIT

    override fun getReadyState(): ReadyState = readyState

    override fun getAspectRatio(): AspectRatio = aspectRatio

    override fun setAspectRatio(aspectRatio: AspectRatio) {
        this.aspectRatio = aspectRatio
    }

    private var invalid = false
    /**
     * One-shot guards: LOADEDMETADATA and LOADEDDATA fire at most once each until reset clears
     * these flags.
     */
    private var loadedMetadataFired = false
    private var loadedDataFired = false
    /**
     * Written by preloadSource and read by switchToPreloaded; reset does not clear them, so a
     * preload survives a reset.
     */
    private var preloadedSource: SourceDescription? = null
    private var preloadedConfig: ValsaFenConfig? = null

    override fun addIntegration(integration: Integration) {
        throwShouldBeHandledAboveContentPlayer()
    }

    /**
     * Unlike reset, this removes every event listener before emptying the track lists, then
     * reports success to the optional callback with null.
     */
    override fun destroy(callback: ResultCallback<Void?>?) {
        removeAllEventListeners()
        audioTracks.clear()
        videoTracks.clear()
        textTracks.clear()
        callback?.onResult(null)
    }

    override var renderingTarget: RenderingTarget
        get() = throwShouldBeHandledAboveContentPlayer()
        set(value) = throwShouldBeHandledAboveContentPlayer()

    override fun invalidatePlayer(exception: ValsaFenException) {
        throwShouldBeHandledAboveContentPlayer()
    }

    override val isInvalid: Boolean
        get() = invalid

    override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {
        this.preloadedSource = source
        this.preloadedConfig = config
    }

    override fun removeIntegration(integration: Integration) {
        throwShouldBeHandledAboveContentPlayer()
    }

    /**
     * Flags are cleared before the state drops to HAVE_NOTHING, so the next source fires its load
     * events again. A ReadyStateChange event is dispatched only if the state was not already
     * HAVE_NOTHING, and listeners are kept.
     */
    override fun reset(callback: ResultCallback<Void?>?) {
        loadedMetadataFired = false
        loadedDataFired = false
        updateReadyState(ReadyState.HAVE_NOTHING)
        audioTracks.clear()
        videoTracks.clear()
        textTracks.clear()
        callback?.onResult(null)
    }

    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        throwShouldBeHandledAboveContentPlayer()
    }

    /**
     * Throws IllegalStateException when preloadSource was never called; the empty callback means
     * the outcome of setSource is ignored.
     */
    override fun switchToPreloaded() {
        val preloaded = preloadedSource

        check(preloaded != null) { "Preloaded source is null. Did you forget to call preloadSource() before?" }

        val config = preloadedConfig

        checkNotNull(config) { "Preloaded ValsaFenConfig is null. Did you forget to call preloadSource() before?" }

        setSource(preloaded, config, ResultCallback { })
    }

    /**
     * Uses ordinal comparisons, so it depends on ReadyState's declaration order. If the values
     * follow the HTML media order, going from HAVE_NOTHING straight to HAVE_ENOUGH_DATA dispatches
     * LOADEDMETADATA, LOADEDDATA, CANPLAY, CANPLAYTHROUGH and then one ready-state change, in that
     * order.
     */
    internal fun updateReadyState(newReadyState: ReadyState) {
        val oldReadyState: ReadyState = this.readyState
        // Setting the same state again dispatches nothing at all.
        if (oldReadyState == newReadyState) {
            return
        }
        this.readyState = newReadyState
        if (newReadyState.ordinal >= ReadyState.HAVE_METADATA.ordinal && !loadedMetadataFired) {
            dispatchEvent(
                LoadedMetadataEventImpl(
                    PlayerEventTypes.LOADEDMETADATA,
                    Date(),
                    currentTime
                )
            )
            loadedMetadataFired = true
        }
        if (newReadyState.ordinal >= ReadyState.HAVE_CURRENT_DATA.ordinal && !loadedDataFired) {
            dispatchEvent(LoadedDataEventImpl(PlayerEventTypes.LOADEDDATA, Date(), currentTime))
            loadedDataFired = true
        }
        // Unlike the flag-guarded events above, CANPLAY and CANPLAYTHROUGH are edge-triggered.
        // They fire again whenever the state falls below the threshold and then climbs back over
        // it.
        if (oldReadyState.ordinal < ReadyState.HAVE_FUTURE_DATA.ordinal && newReadyState.ordinal >= ReadyState.HAVE_FUTURE_DATA.ordinal) {
            dispatchEvent(CanPlayEventImpl(PlayerEventTypes.CANPLAY, Date(), currentTime))
        }
        if (oldReadyState.ordinal < ReadyState.HAVE_ENOUGH_DATA.ordinal && newReadyState.ordinal >= ReadyState.HAVE_ENOUGH_DATA.ordinal) {
            dispatchEvent(CanPlayThroughEventImpl(PlayerEventTypes.CANPLAYTHROUGH, Date(), currentTime))
        }
        // Always dispatched last, carrying the new state.
        dispatchEvent(ReadyStateChangeEventImpl(Date(), currentTime, readyState))
    }

    override fun getIntegration(integrationType: IntegrationType): Integration? {
        return null
    }
}

/**
 * The Nothing return type lets a single call stand in for any getter or method body.
 */
private fun throwShouldBeHandledAboveContentPlayer(): Nothing {
    throw IllegalStateException("Should be handled above the ContentPlayer")
}
