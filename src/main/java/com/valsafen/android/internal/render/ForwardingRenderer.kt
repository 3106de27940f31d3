/*
 * Wraps a media3 BaseRenderer and passes each Renderer and RendererCapabilities call straight to
 * it, except getCapabilities and setListener. A subclass can then override a single method, such
 * as supportsFormat, and keep the rest of the wrapped renderer's behavior. The player sees this
 * object both as the renderer and as its capabilities, and capability-change callbacks are
 * rewritten to name this wrapper. The wrapper holds no state beyond the wrapped instance, so the
 * lifecycle order the player drives reaches the wrapped renderer unchanged.
 */
package com.valsafen.android.internal.render

import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.common.util.Clock
import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.MediaClock
import androidx.media3.exoplayer.BaseRenderer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities.Listener
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.RendererConfiguration

/**
 * The wrapped renderer is private, so all player interaction reaches it only through these
 * overrides.
 */
open class ForwardingRenderer(private val renderer: BaseRenderer) : Renderer, RendererCapabilities {
    override fun clearListener() {
        renderer.clearListener()
    }

    override fun disable() {
        renderer.disable()
    }

    /**
     * All arguments pass through in the same order. The wrapped renderer, not this class, records
     * the stream and offsets that getStream and getReadingPositionUs later report.
     */
    override fun enable(
        configuration: RendererConfiguration,
        formats: Array<out Format>,
        stream: SampleStream,
        positionUs: Long,
        joining: Boolean,
        mayRenderStartOfStream: Boolean,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaPeriodId
    ) {
        renderer.enable(
            configuration,
            formats,
            stream,
            positionUs,
            joining,
            mayRenderStartOfStream,
            startPositionUs,
            offsetUs,
            mediaPeriodId
        )
    }

    override fun enableMayRenderStartOfStream() {
        renderer.enableMayRenderStartOfStream()
    }

    /**
     * Returns this wrapper rather than the wrapped renderer's capabilities, so an override of
     * supportsFormat here or in a subclass is what the player queries.
     */
    override fun getCapabilities(): RendererCapabilities {
        return this
    }

    override fun getDurationToProgressUs(positionUs: Long, elapsedRealtimeUs: Long): Long {
        return renderer.getDurationToProgressUs(positionUs, elapsedRealtimeUs)
    }

    override fun getMediaClock(): MediaClock? {
        return renderer.getMediaClock()
    }

    override fun getName(): String {
        return renderer.getName()
    }

    override fun getReadingPositionUs(): Long {
        return renderer.getReadingPositionUs()
    }

    override fun getState(): Int {
        return renderer.getState()
    }

    override fun getStream(): SampleStream? {
        return renderer.getStream()
    }

    override fun getTrackType(): Int {
        return renderer.getTrackType()
    }

    override fun handleMessage(messageType: Int, message: Any?) {
        renderer.handleMessage(messageType, message)
    }

    override fun hasReadStreamToEnd(): Boolean {
        return renderer.hasReadStreamToEnd()
    }

    override fun init(index: Int, playerId: PlayerId, clock: Clock) {
        renderer.init(index, playerId, clock)
    }

    override fun isCurrentStreamFinal(): Boolean {
        return renderer.isCurrentStreamFinal()
    }

    override fun isEnded(): Boolean {
        return renderer.isEnded()
    }

    override fun isReady(): Boolean {
        return renderer.isReady()
    }

    override fun maybeThrowStreamError() {
        renderer.maybeThrowStreamError()
    }

    override fun release() {
        renderer.release()
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        renderer.render(positionUs, elapsedRealtimeUs)
    }

    override fun replaceStream(
        formats: Array<out Format>,
        stream: SampleStream,
        offsetUs: Long,
        startPositionUs: Long,
        mediaPeriodId: MediaPeriodId
    ) {
        renderer.replaceStream(formats, stream, offsetUs, startPositionUs, mediaPeriodId)
    }

    override fun reset() {
        renderer.reset()
    }

    override fun resetPosition(positionUs: Long) {
        renderer.resetPosition(positionUs)
    }

    override fun setCurrentStreamFinal() {
        renderer.setCurrentStreamFinal()
    }

    override fun setListener(listener: Listener) {
        // The lambda reports this wrapper as the source of the change, so a listener receives the
        // same instance that getCapabilities returned.
        renderer.setListener {
            listener.onRendererCapabilitiesChanged(this)
        }
    }

    override fun setPlaybackSpeed(currentPlaybackSpeed: Float, targetPlaybackSpeed: Float) {
        renderer.setPlaybackSpeed(currentPlaybackSpeed, targetPlaybackSpeed)
    }

    override fun setTimeline(timeline: Timeline) {
        renderer.setTimeline(timeline)
    }

    override fun start() {
        renderer.start()
    }

    override fun stop() {
        renderer.stop()
    }

    /**
     * Subclasses override this to filter formats. Returning the wrapped result keeps its support
     * flags unchanged.
     */
    override fun supportsFormat(format: Format): Int {
        return renderer.supportsFormat(format)
    }

    override fun supportsMixedMimeTypeAdaptation(): Int {
        return renderer.supportsMixedMimeTypeAdaptation()
    }
}
