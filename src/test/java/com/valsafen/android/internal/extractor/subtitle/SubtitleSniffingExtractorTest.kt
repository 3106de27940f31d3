/*
 * Checks that SubtitleSniffingExtractor recognises WebVTT, TTML and SubRip from the text. It
 * declares a track whose codecs field holds the detected MIME type. It also checks that
 * SubtitleFallbackExtractor declares the placeholder format when there is nothing to sniff. The
 * sniff helper connects an extractor to a minimal ExtractorOutput that records the declared
 * format, then runs sniff over an in-memory source.
 */
package com.valsafen.android.internal.extractor.subtitle

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleSniffingExtractorTest {
    /**
     * A placeholder format with an unrecognised MIME type, which the fallback declares as is.
     */
    private val format = Format.Builder().setSampleMimeType("text/x-unknown").build()

    /** Sniffs [text] and returns the codecs (the subtitle MIME type) of the track declared. */
    private fun sniff(text: String, extractor: Extractor = SubtitleSniffingExtractor(format, DefaultSubtitleParserFactory())): String? {
        // An empty text is read from the end of a one-byte source.
        val source = ByteArrayDataSource(text.ifEmpty { " " }.encodeToByteArray()).apply {
            // For empty text, opening at position 1 of the one-byte source means the first read
            // hits the end of input.
            open(DataSpec.Builder().setUri("data:").setPosition(if (text.isEmpty()) 1 else 0).build())
        }
        // Set by the track's format callback; it stays null if no track is declared.
        var picked: Format? = null
        extractor.init(object : ExtractorOutput {
            override fun track(id: Int, type: Int): TrackOutput = object : TrackOutput {
                override fun format(format: Format) { picked = format }
                // Sample data is read into a scratch array and discarded, so extraction can
                // advance.
                override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
                    input.read(ByteArray(length), 0, length)
                override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = data.skipBytes(length)
                override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) = Unit
            }
            override fun endTracks() = Unit
            override fun seekMap(seekMap: SeekMap) = Unit
        })
        // A failed sniff returns null without consulting picked.
        if (!extractor.sniff(DefaultExtractorInput(source, 0, C.LENGTH_UNSET.toLong()))) return null
        // The detected type is read from codecs, not from sampleMimeType.
        return picked?.codecs
    }

    @Test
    fun picksWebVttThenTtmlThenSubRip() {
        // The WEBVTT header line identifies WebVTT.
        assertEquals("text/vtt", sniff("WEBVTT\n\n00:01.000 --> 00:02.000\nHello\n"))
        // An XML document with a TTML namespace root is recognised as TTML.
        assertEquals("application/ttml+xml", sniff("<?xml version=\"1.0\"?><tt xmlns=\"http://www.w3.org/ns/ttml\"><body/></tt>"))
        // A numbered cue with comma-separated milliseconds is recognised as SubRip.
        assertEquals("application/x-subrip", sniff("1\n00:00:01,000 --> 00:00:02,000\nHello\n"))
        // Nothing to sniff: the fallback declares a text track of unknown type instead.
        assertEquals(null, sniff(""))
        // The fallback sniffs successfully even on empty input and declares the format it was
        // given.
        assertEquals("text/x-unknown", sniff("", SubtitleFallbackExtractor(format)))
    }
}
