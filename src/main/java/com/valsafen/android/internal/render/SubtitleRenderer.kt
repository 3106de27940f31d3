/*
 * Media3 renderer that holds at most one decoded sample. render reads a sample only while nothing
 * is pending, hands the pending result out once it is due, and repeats while output succeeds.
 * Pending times are kept relative to the stream offset, so onStreamChanged rebases them when the
 * offset changes. Results go through a Handler on the given looper, or straight to the output when
 * there is no looper.
 */
package com.valsafen.android.internal.render

import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.BaseRenderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import androidx.media3.extractor.metadata.MetadataDecoder
import androidx.media3.extractor.metadata.MetadataInputBuffer
import com.valsafen.android.internal.metadata.period.PeriodMetadata

/**
 * Decodes the samples of a metadata (or, with [trackType], text) stream with [decoderFactory] and
 * hands each result to [output] once playback reaches it, or as soon as it is decoded when
 * [outputMetadataEarly] is set. Each result names its period with a [PeriodMetadata] entry.
 */
@UnstableApi
internal open class SubtitleRenderer(
    private val output: MetadataOutput,
    outputLooper: Looper?,
    private val decoderFactory: MetadataDecoderFactory,
    private val outputMetadataEarly: Boolean = false,
    trackType: Int = C.TRACK_TYPE_METADATA,
) : BaseRenderer(trackType), Handler.Callback {
    /**
     * This is null when no looper is given, and results are then delivered directly from render.
     */
    private val outputHandler: Handler? = outputLooper?.let { Handler(it, this) }
    private val buffer = MetadataInputBuffer()
    private var decoder: MetadataDecoder? = null
    private var inputStreamEnded = false
    private var outputStreamEnded = false
    private var subsampleOffsetUs = 0L
    private var pendingMetadata: Metadata? = null
    /**
     * Subtracting this stream offset from buffer times and positions puts both on the stream's own
     * timeline.
     */
    private var outputStreamOffsetUs = C.TIME_UNSET
    private var periodMetadata: PeriodMetadata? = null

    override fun getName(): String = "SubtitleRenderer"

    override fun supportsFormat(format: Format): Int = when {
        // Formats the factory cannot decode are rejected first; encrypted formats are reported as
        // unsupported DRM.
        !decoderFactory.supportsFormat(format) -> RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE)
        format.cryptoType != C.CRYPTO_TYPE_NONE -> RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM)
        else -> RendererCapabilities.create(C.FORMAT_HANDLED)
    }

    override fun onStreamChanged(
        formats: Array<out Format>,
        startPositionUs: Long,
        offsetUs: Long,
        mediaPeriodId: MediaPeriodId
    ) {
        decoder = decoderFactory.createDecoder(formats[0])
        periodMetadata = PeriodMetadata(mediaPeriodId.periodUid)
        // Metadata decoded under the previous offset keeps its playback time.
        pendingMetadata = pendingMetadata?.let {
            // Example: a result pending at 3,000,000 us under offset 1,000,000 (renderer time
            // 4,000,000) becomes 3,000,000 + 1,000,000 - 5,000,000 = -1,000,000 under offset
            // 5,000,000, which is still renderer time 4,000,000.
            it.copyWithPresentationTimeUs(it.presentationTimeUs + outputStreamOffsetUs - offsetUs)
        }
        outputStreamOffsetUs = offsetUs
    }

    override fun onPositionReset(positionUs: Long, joining: Boolean) {
        // A reset drops the pending result and clears both end flags, so reading resumes after a
        // seek even if the input had ended.
        pendingMetadata = null
        inputStreamEnded = false
        outputStreamEnded = false
    }

    override fun onDisabled() {
        pendingMetadata = null
        decoder = null
        outputStreamOffsetUs = C.TIME_UNSET
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        // Each successful output frees the single slot, so the loop reads the next sample and
        // several due samples go out in one render call.
        do {
            readMetadata()
        } while (outputMetadata(positionUs))
    }

    fun hasPendingOutput(): Boolean = pendingMetadata != null

    override fun isReady(): Boolean = true

    override fun isEnded(): Boolean = outputStreamEnded

    override fun handleMessage(msg: Message): Boolean {
        output.onMetadata(msg.obj as Metadata)
        return true
    }

    private fun readMetadata() {
        if (inputStreamEnded || pendingMetadata != null) return
        buffer.clear()
        val formatHolder = formatHolder
        when (readSource(formatHolder, buffer, 0)) {
            C.RESULT_BUFFER_READ -> if (buffer.isEndOfStream) {
                inputStreamEnded = true
            } else if (buffer.timeUs >= lastResetPositionUs) {
                buffer.subsampleOffsetUs = subsampleOffsetUs
                buffer.flip()
                val metadata = decoder?.decode(buffer)
                // Empty decode results are discarded; the others are rebased to stream time and
                // tagged with the period entry.
                if (metadata != null && metadata.length() > 0) {
                    pendingMetadata = metadata.copyWithPresentationTimeUs(buffer.timeUs - outputStreamOffsetUs)
                        .let { m -> periodMetadata?.let { m.copyWithAppendedEntries(it) } ?: m }
                }
            }
            C.RESULT_FORMAT_READ -> subsampleOffsetUs = formatHolder.format?.subsampleOffsetUs ?: 0L
        }
    }

    private fun outputMetadata(positionUs: Long): Boolean {
        val metadata = pendingMetadata
        var didOutput = false
        // A result is due when its stream time is at or before the position in stream time; early
        // mode skips this check.
        if (metadata != null && (outputMetadataEarly || metadata.presentationTimeUs <= positionUs - outputStreamOffsetUs)) {
            if (outputHandler != null) {
                outputHandler.obtainMessage(0, metadata).sendToTarget()
            } else {
                output.onMetadata(metadata)
            }
            pendingMetadata = null
            didOutput = true
        }
        // The output ends only after the input has ended and the last pending result has gone out.
        if (inputStreamEnded && pendingMetadata == null) {
            outputStreamEnded = true
        }
        return didOutput
    }
}
