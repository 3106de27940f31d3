/*
 * Acts as an extractor for a subtitle track whose contents are never parsed. It accepts any input,
 * declares one unseekable text track of unknown duration, and then discards every byte. The track
 * format is copied from the given Format, with the sample MIME type set to unknown text and the
 * original MIME type moved into the codecs field, so downstream code can still see the real type.
 */
package com.valsafen.android.internal.extractor.subtitle

import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SniffFailure

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

import com.google.common.collect.ImmutableList

import org.checkerframework.dataflow.qual.SideEffectFree

internal class SubtitleFallbackExtractor(private val format: Format) : Extractor {

    override fun getSniffFailureDetails(): List<SniffFailure> {
        return ImmutableList.of()
    }

    @SideEffectFree
    override fun getUnderlyingImplementation(): Extractor {
        return this
    }

    override fun sniff(input: ExtractorInput): Boolean {
        return true
    }

    override fun init(output: ExtractorOutput) {
        val trackOutput = output.track(0, C.TRACK_TYPE_TEXT)
        output.seekMap(SeekMap.Unseekable(C.TIME_UNSET))
        output.endTracks()
        val formatBuilder = format.buildUpon().setSampleMimeType(MimeTypes.TEXT_UNKNOWN)
        formatBuilder.setCodecs(format.sampleMimeType)
        trackOutput.format(formatBuilder.build())
    }

    // Skips all input without producing samples.
    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        // skip may consume fewer bytes than requested; any result other than end of input asks the
        // caller to call read again until the input is drained.
        if (input.skip(Int.MAX_VALUE) == C.RESULT_END_OF_INPUT) {
            return C.RESULT_END_OF_INPUT
        }
        return Extractor.RESULT_CONTINUE
    }

    override fun release() {}

    override fun seek(position: Long, timeUs: Long) {}
}
