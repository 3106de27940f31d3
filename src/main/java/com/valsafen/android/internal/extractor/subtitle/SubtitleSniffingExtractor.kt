/*
 * Chooses a concrete subtitle extractor by inspecting the first bytes of the input, then forwards
 * Extractor calls to it. Detection runs lazily from sniff or the first read, and the chosen
 * extractor is cached. An output passed to init before detection is held and handed over once
 * detection succeeds. Until an extractor is chosen, seek fails, and read fails if no format
 * matches. release clears both the cached extractor and any held output, so the next call detects
 * again.
 */
package com.valsafen.android.internal.extractor.subtitle

import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SniffFailure

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

import androidx.media3.common.util.ParsableByteArray

import androidx.media3.extractor.text.SubtitleExtractor
import androidx.media3.extractor.text.SubtitleParser

import androidx.media3.extractor.text.webvtt.WebvttParserUtil

import com.google.common.collect.ImmutableList

import java.io.IOException

import org.checkerframework.dataflow.qual.SideEffectFree

internal class SubtitleSniffingExtractor(
        private val format: Format,
        private val subtitleParserFactory: SubtitleParser.Factory
) : Extractor {
    private var extractor: Extractor? = null
    /**
     * Holds an output received by init before an extractor exists; it is cleared once passed on so
     * it is never initialised twice.
     */
    private var output: ExtractorOutput? = null

    /**
     * Sized to TtmlDetector.maxPeekLength (16384 bytes), so at most that many leading bytes are
     * examined for any of the three formats.
     */
    private val buffer: ParsableByteArray = ParsableByteArray(ByteArray(TtmlDetector.maxPeekLength), 0)

    // Looks at the start of the input and picks the first supported format: WebVTT, then TTML, then SubRip.
    private fun resolveExtractor(input: ExtractorInput): Extractor? {
        if (extractor != null) {
            return extractor
        }

        buffer.setPosition(0)
        // The bytes are only peeked, so the read position is left where it was for the extractor
        // that later reads them.
        val limit = input.peek(buffer.data, 0, buffer.data.size)
        // An empty input peeks C.RESULT_END_OF_INPUT, which counts as no bytes.
        buffer.setLimit(limit.coerceAtLeast(0))

        var detectedExtractor: Extractor? = if (buffer.bytesLeft() == 0) {
            null
        } else {
            // Each check below restarts from this saved position, always 0 here, because the
            // previous check may have advanced the buffer.
            val position = buffer.position
            val vttFormat = format.buildUpon().setSampleMimeType(MimeTypes.TEXT_VTT).build()
            buffer.setPosition(position)
            when {
                // WebVTT wins only when the factory supports it and the peeked data begins with a
                // WebVTT header line.
                subtitleParserFactory.supportsFormat(vttFormat) && WebvttParserUtil.isWebvttHeaderLine(buffer)
                -> SubtitleExtractor(subtitleParserFactory.create(vttFormat), vttFormat)
                else -> {
                    val ttmlFormat = format.buildUpon().setSampleMimeType(MimeTypes.APPLICATION_TTML).build()
                    buffer.setPosition(position)
                    when {
                        subtitleParserFactory.supportsFormat(ttmlFormat) && TtmlDetector.isTtml(buffer) -> SubtitleExtractor(
                                subtitleParserFactory.create(ttmlFormat),
                                ttmlFormat
                        )
                        else -> {
                            val srtFormat = format.buildUpon().setSampleMimeType(MimeTypes.APPLICATION_SUBRIP).build()
                            buffer.setPosition(position)
                            // SubRip is chosen without inspecting the bytes, so any non-empty
                            // input that is neither WebVTT nor TTML becomes SubRip whenever the
                            // factory supports it.
                            if (subtitleParserFactory.supportsFormat(srtFormat)) {
                                SubtitleExtractor(subtitleParserFactory.create(srtFormat), srtFormat)
                            } else {
                                null
                            }
                        }
                    }
                }
            }
        }

        // An output handed over before detection is passed on to the chosen extractor.
        detectedExtractor?.let {
            extractor = it
            output?.let {
                extractor?.init(it)
            }
            output = null
        }
        return detectedExtractor
    }

    @SideEffectFree
    override fun getUnderlyingImplementation(): Extractor {
        return this
    }

    override fun getSniffFailureDetails(): List<SniffFailure> {
        return ImmutableList.of()
    }

    override fun sniff(input: ExtractorInput): Boolean {
        // Because sniffing runs detection itself, a true result also caches the extractor for
        // later reads.
        return resolveExtractor(input) != null
    }

    override fun init(output: ExtractorOutput) {
        // Without a detected extractor the output can only be stored; resolveExtractor passes it
        // on after detection.
        if (extractor == null) {
            this.output = output
        } else {
            extractor?.init(output)
        }
    }

    @Throws(IOException::class)
    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        // checkNotNull throws IllegalStateException when no format matched, for example on empty
        // input or when the factory supports none of the three formats.
        return checkNotNull(resolveExtractor(input)).read(input, seekPosition)
    }

    override fun release() {
        extractor?.release()
        extractor = null
        output = null
    }

    override fun seek(position: Long, timeUs: Long) {
        // Fails with IllegalStateException if called before detection has chosen an extractor or
        // after release.
        checkNotNull(extractor).seek(position, timeUs)
    }
}
