/*
 * Renders a text track of thumbnails by handing the base renderer a position ahead of playback, so
 * entries are output as they pass rather than at exact times. onStreamChanged reads the first
 * format to set the eager and sideloaded flags. render and isReady then read those flags, and
 * onDisabled clears them before the base teardown.
 */
package com.valsafen.android.internal.render

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import com.valsafen.android.internal.player.media3.entries
import com.valsafen.android.internal.track.TextTrackMetadataEntry
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.DurationUnit

/*
 * Not time-accurate but simply rendering thumbnails as they pass.
 * */
@OptIn(UnstableApi::class)
internal class ThumbnailRenderer(
    output: MetadataOutput,
    outputLooper: Looper,
    decoderFactory: MetadataDecoderFactory,
    targetBufferDuration: Duration
) : SubtitleRenderer(output, outputLooper, decoderFactory, trackType = C.TRACK_TYPE_TEXT) {

    private var streamFormat: Format? = null
    private var outputEagerly = false
    private var isSideloaded = false
    /**
     * Converted once to microseconds so it can be added directly to the render positions, which
     * use the same unit.
     */
    private val targetBufferUs = targetBufferDuration.toLong(DurationUnit.MICROSECONDS)

    override fun isReady(): Boolean {
        // Readiness only holds playback back for a sideloaded stream. With no format, or a stream
        // that is not sideloaded, the renderer reports ready.
        streamFormat ?: return true
        if (!isSideloaded) return true
        if (hasReadStreamToEnd()) return true
        if (isEnded) return false
        // A stream error is taken as not ready instead of being thrown from here.
        return try {
            maybeThrowStreamError()
            hasPendingOutput()
        } catch (e: IOException) {
            false
        }
    }

    override fun enableMayRenderStartOfStream() {
    }

    /**
     * Flags are cleared first so that a later stream starts from their defaults.
     */
    override fun onDisabled() {
        streamFormat = null
        outputEagerly = false
        isSideloaded = false
        super.onDisabled()
    }

    override fun onStreamChanged(
        formats: Array<out Format>,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaPeriodId
    ) {
        val format = formats[0]
        streamFormat = format
        // Eager only when the id is exactly "thumbnails" and a space-split codec entry is one of
        // the two VTT types. For example, codecs "text/vtt" qualifies.
        outputEagerly = format.id == "thumbnails" &&
            format.codecs?.split(' ')?.let { codecs ->
                codecs.contains(MimeTypes.TEXT_VTT) || codecs.contains("application/x-mp4-vtt")
            } == true
        // Sideloaded when the first TextTrackMetadataEntry carries a non-null source.
        isSideloaded = format.metadata?.entries?.filterIsInstance<TextTrackMetadataEntry>()
            ?.firstOrNull()?.source != null
        super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId)
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        // Eager output requests everything up to Long.MAX_VALUE. Otherwise the request reaches
        // ahead by the buffer: at 10,000,000 µs with a 2 s buffer, it is 12,000,000 µs.
        val requestedPositionUs = if (outputEagerly) {
            Long.MAX_VALUE
        } else {
            positionUs + targetBufferUs
        }
        super.render(requestedPositionUs, elapsedRealtimeUs)
    }

    override fun setPlaybackSpeed(currentPlaybackSpeed: Float, targetPlaybackSpeed: Float) {
        // No need to do anything about the playback speed for thumbnails.
    }

}
