/*
 * Runs track selection through an inner DefaultTrackSelector built with the given factory, and
 * layers a strategy and a tunneling flag onto its parameters. setParameters merges its input into
 * AbrParameters and passes it, plus the tunneling flag, to the inner selector. It also updates the
 * factory's strategy and folds any resulting invalidations into at most one call. selectTracks
 * gives the shared state object to each AbrTrackSelection in the inner result. init must run first
 * so the inner selector reports through the local listener.
 */
package com.valsafen.android.internal.trackselection

import androidx.media3.exoplayer.upstream.BandwidthMeter
import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.TrackSelector
import androidx.media3.exoplayer.trackselection.TrackSelectorResult
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities.Listener
import androidx.media3.exoplayer.RendererCapabilities
import java.util.Objects

/**
 * Wraps the DefaultTrackSelector selector and adds an ABR strategy and a tunneling flag. Every AbrTrackSelection it
 * returns gets one shared AbrSharedState.
 */
internal class AbrTrackSelector(context: Context, private val trackSelectionFactory: AbrTrackSelection.AbrTrackSelectionFactory) : TrackSelector() {

    /**
     * Equality covers the base values and both extra fields, which lets setParameters detect a
     * real change.
     */
    class AbrParameters private constructor(builder: AbrParametersBuilder) : TrackSelectionParameters(builder) {

        val abrStrategy: AbrStrategyConfiguration? = builder.abrStrategy
        val tunnelingEnabled: Boolean = builder.tunnelingEnabled

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AbrParameters) return false
            return super.equals(other) &&
                    abrStrategy == other.abrStrategy && tunnelingEnabled == other.tunnelingEnabled
        }

        override fun hashCode(): Int {
            return Objects.hash(super.hashCode(), abrStrategy, tunnelingEnabled)
        }

        /**
         * The builder's constructor reads the extra fields back through a cast, so a rebuilt copy
         * keeps them.
         */
        override fun buildUpon(): AbrParametersBuilder {
            return AbrParametersBuilder(this)
        }

        class AbrParametersBuilder : TrackSelectionParameters.Builder {

            internal var abrStrategy: AbrStrategyConfiguration? = null
            internal var tunnelingEnabled: Boolean = false

            /**
             * The context argument is not used; the builder starts from a freshly built base
             * parameter set.
             */
            constructor(context: Context) : this(TrackSelectionParameters.Builder().build())

            constructor(initialValues: TrackSelectionParameters) : super() {
                super.set(initialValues)
                // Any input that is not AbrParameters gives a null strategy and tunneling off.
                abrStrategy = (initialValues as? AbrParameters)?.abrStrategy
                tunnelingEnabled = (initialValues as? AbrParameters)?.tunnelingEnabled ?: false
            }

            // Copies the values of the given parameters into this builder.
            internal fun copyFrom(parameters: TrackSelectionParameters): AbrParametersBuilder {
                // Only the base TrackSelectionParameters values are copied. abrStrategy and tunnelingEnabled keep
                // their current values in this builder.
                super.set(parameters)
                return this
            }

            fun setAbrStrategy(abrStrategy: AbrStrategyConfiguration?): AbrParametersBuilder {
                this.abrStrategy = abrStrategy
                return this
            }

            fun setTunnelingEnabled(tunnelingEnabled: Boolean): AbrParametersBuilder {
                this.tunnelingEnabled = tunnelingEnabled
                return this
            }

            override fun build(): AbrParameters = AbrParameters(this)
        }
    }

    /**
     * Because the factory is passed in, selections the inner selector creates can be
     * AbrTrackSelection instances, which selectTracks checks for.
     */
    private val trackSelector: DefaultTrackSelector = DefaultTrackSelector(context, trackSelectionFactory)
    /**
     * Starts with the library defaults, a null strategy and tunneling off, until setParameters is
     * called.
     */
    private var parameters: AbrParameters = AbrParameters.AbrParametersBuilder(TrackSelectionParameters.DEFAULT).build()
    /**
     * A single object lives for the whole selector; reset only changes its flag and never replaces
     * it.
     */
    private var sharedState: AbrTrackSelection.AbrSharedState = AbrTrackSelection.AbrSharedState()
    private var isUpdatingParameters = false
    private var needInvalidate = false

    /**
     * Capability changes go to the inner selector, which reports them back through
     * InvalidationListener.onRendererCapabilitiesChanged.
     */
    override fun getRendererCapabilitiesListener(): Listener {
        return trackSelector
    }

    override fun init(listener: TrackSelector.InvalidationListener, bandwidthMeter: BandwidthMeter) {
        super.init(listener, bandwidthMeter)
        // The inner selector reports to the local listener rather than the outer one, so
        // invalidations during setParameters can be held back.
        trackSelector.init(InvalidationListener(), bandwidthMeter)
    }

    override fun isSetParametersSupported(): Boolean {
        return true
    }

    override fun onSelectionActivated(info: Any?) {
        this.trackSelector.onSelectionActivated(info)
    }

    override fun release() {
        super.release()
        trackSelector.release()
    }

    fun reset() {
        sharedState.hasLoadedFirstChunk = false
    }

    override fun selectTracks(
        rendererCapabilities: Array<RendererCapabilities>,
        trackGroups: TrackGroupArray,
        periodId: MediaPeriodId,
        timeline: Timeline
    ): TrackSelectorResult {
        val result = trackSelector.selectTracks(rendererCapabilities,
            trackGroups,
            periodId,
            timeline)
        for (selection in result.selections) {
            // The type check skips null entries and selections not made by the factory.
            if (selection is AbrTrackSelection) {
                selection.state = sharedState
            }
        }
        return result
    }

    override fun setAudioAttributes(audioAttributes: AudioAttributes) {
        trackSelector.setAudioAttributes(audioAttributes)
    }

    override fun setParameters(parameters: TrackSelectionParameters) {
        val old = this.parameters
        // Plain TrackSelectionParameters input keeps the current abrStrategy and tunnelingEnabled and replaces only
        // the base values.
        val new: AbrParameters = if (parameters is AbrParameters) parameters else old.buildUpon().copyFrom(parameters).build()
        // While this is true, invalidations from the wrapped selector only set needInvalidate. The
        // whole update then triggers at most one invalidate() call.
        isUpdatingParameters = true
        // This uses AbrParameters.equals, so a change in any base value, the strategy or the
        // tunneling flag counts.
        needInvalidate = new != old
        this.parameters = new
        // Both setParameters calls on the inner selector may raise invalidations, and these are
        // only recorded while the flag is set.
        trackSelector.setParameters(new)
        // Apply the tunneling flag on top of the wrapped selector's current parameters.
        val trackSelectorParameters = trackSelector.getParameters()
        val trackSelectorBuilder = trackSelectorParameters.buildUpon()
        trackSelectorBuilder.setTunnelingEnabled(new.tunnelingEnabled)
        trackSelector.setParameters(trackSelectorBuilder.build())
        // The check compares against the factory's current strategy, not the old parameters.
        if (trackSelectionFactory.abrStrategy != new.abrStrategy) {
            trackSelectionFactory.abrStrategy = new.abrStrategy
            needInvalidate = true
        }
        isUpdatingParameters = false
        // needInvalidate is cleared before invalidate(), so a nested setParameters call starts from false.
        if (needInvalidate) {
            needInvalidate = false
            invalidate()
        }
    }

    override fun getParameters(): AbrParameters {
        return parameters
    }

    /**
     * Outside setParameters, invalidations pass straight through; during it they only set
     * needInvalidate.
     */
    inner class InvalidationListener : TrackSelector.InvalidationListener {
        override fun onTrackSelectionsInvalidated() {
            if (isUpdatingParameters) {
                needInvalidate = true
            } else {
                this@AbrTrackSelector.invalidate()
            }
        }

        /**
         * Capability changes are never deferred, even during setParameters.
         */
        override fun onRendererCapabilitiesChanged(renderer: Renderer) {
            this@AbrTrackSelector.invalidateForRendererCapabilitiesChange(renderer)
        }
    }
}
