package com.valsafen.android.internal.trackselection

import D0.g_2
import android.content.Context
import androidx.media3.common.c_2
import androidx.media3.common.g0_2
import androidx.media3.common.l0_2
import androidx.media3.common.m0_2
import androidx.media3.exoplayer.source.D_2
import androidx.media3.exoplayer.source.s0_2
import androidx.media3.exoplayer.trackselection.j_2
import androidx.media3.exoplayer.trackselection.k_2
import androidx.media3.exoplayer.trackselection.q_2
import androidx.media3.exoplayer.trackselection.v_2
import androidx.media3.exoplayer.trackselection.x_2
import androidx.media3.exoplayer.trackselection.y_2
import androidx.media3.exoplayer.trackselection.z_2
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import i0.n0_2
import i0.o0_2
import i0.p0_2
import java.util.Objects

/**
 * Wraps the q_2 selector and adds an ABR strategy and a tunneling flag. Every AbrTrackSelection it
 * returns gets one shared AbrSharedState.
 */
internal class AbrTrackSelector(context: Context, private val trackSelectionFactory: AbrTrackSelection.AbrTrackSelectionFactory) : y_2() {

    class AbrParameters private constructor(builder: AbrParametersBuilder) : m0_2(builder) {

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

        override fun buildUpon(): AbrParametersBuilder {
            return AbrParametersBuilder(this)
        }

        class AbrParametersBuilder : l0_2 {

            internal var abrStrategy: AbrStrategyConfiguration? = null
            internal var tunnelingEnabled: Boolean = false

            constructor(context: Context) : this(m0_2(l0_2()))

            constructor(initialValues: m0_2) : super(0) {
                super.F(initialValues)
                // When initialValues is not an AbrParameters, abrStrategy becomes null and
                // tunnelingEnabled becomes false.
                abrStrategy = (initialValues as? AbrParameters)?.abrStrategy
                tunnelingEnabled = (initialValues as? AbrParameters)?.tunnelingEnabled ?: false
            }

            // Copies the values of the given parameters into this builder.
            internal fun copyFrom(parameters: m0_2): AbrParametersBuilder {
                // Only the base m0_2 values are copied. abrStrategy and tunnelingEnabled keep
                // their current values in this builder.
                super.F(parameters)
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

    private val trackSelector: q_2 = q_2(context, trackSelectionFactory)
    private var parameters: AbrParameters = AbrParameters.AbrParametersBuilder(m0_2.DEFAULT).build()
    private var sharedState: AbrTrackSelection.AbrSharedState = AbrTrackSelection.AbrSharedState()
    private var isUpdatingParameters = false
    private var needInvalidate = false

    override fun getRendererCapabilitiesListener(): o0_2 {
        return trackSelector
    }

    override fun init(listener: x_2, bandwidthMeter: g_2) {
        super.init(listener, bandwidthMeter)
        // The wrapped selector reports invalidations to InvalidationListener, so ones raised
        // during setParameters can be deferred.
        trackSelector.init(InvalidationListener(), bandwidthMeter)
    }

    override fun isSetParametersSupported(): Boolean {
        return true
    }

    override fun onSelectionActivated(info: Any?) {
        this.trackSelector.r = info as v_2?
    }

    override fun release() {
        super.release()
        trackSelector.release()
    }

    fun reset() {
        // Only the first-chunk flag is cleared. Existing selections keep the same shared state
        // object.
        sharedState.setHasLoadedFirstChunk(false)
    }

    override fun selectTracks(
        rendererCapabilities: Array<p0_2>,
        trackGroups: s0_2,
        periodId: D_2,
        timeline: g0_2
    ): z_2 {
        val result = trackSelector.selectTracks(rendererCapabilities,
            trackGroups,
            periodId,
            timeline)
        // All AbrTrackSelections from this call share one state object, so a flag set by one is
        // seen by the others.
        for (selection in result.c) {
            if (selection is AbrTrackSelection) {
                selection.setState(sharedState)
            }
        }
        return result
    }

    override fun setAudioAttributes(audioAttributes: c_2) {
        trackSelector.setAudioAttributes(audioAttributes)
    }

    override fun setParameters(parameters: m0_2) {
        val old = this.parameters
        // Plain m0_2 input keeps the current abrStrategy and tunnelingEnabled and replaces only
        // the base values.
        val new: AbrParameters = if (parameters is AbrParameters) parameters else old.buildUpon().copyFrom(parameters).build()
        // While this is true, invalidations from the wrapped selector only set needInvalidate. The
        // whole update then triggers at most one b() call.
        isUpdatingParameters = true
        needInvalidate = new != old
        this.parameters = new
        trackSelector.setParameters(new)
        // Apply the tunneling flag on top of the wrapped selector's current parameters.
        val trackSelectorParameters = trackSelector.getParameters()
        val trackSelectorBuilder = j_2(trackSelectorParameters)
        trackSelectorBuilder.g = new.tunnelingEnabled
        trackSelector.setParameters(k_2(trackSelectorBuilder))
        // The strategy is compared with the factory's own value, and a change forces reselection
        // so new selections use it.
        if (trackSelectionFactory.abrStrategy != new.abrStrategy) {
            trackSelectionFactory.abrStrategy = new.abrStrategy
            needInvalidate = true
        }
        isUpdatingParameters = false
        // needInvalidate is cleared before b(), so a nested setParameters call starts from false.
        if (needInvalidate) {
            needInvalidate = false
            b()
        }
    }

    override fun getParameters(): AbrParameters {
        return parameters
    }

    inner class InvalidationListener : x_2 {
        override fun onTrackSelectionsInvalidated() {
            // This defers the invalidation until setParameters finishes, when it is fired once.
            if (isUpdatingParameters) {
                needInvalidate = true
            } else {
                this@AbrTrackSelector.b()
            }
        }

        override fun onRendererCapabilitiesChanged(renderer: n0_2) {
            this@AbrTrackSelector.c(renderer)
        }
    }
}
