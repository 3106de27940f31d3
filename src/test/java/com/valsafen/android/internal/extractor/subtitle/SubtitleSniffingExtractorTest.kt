package com.valsafen.android.internal.extractor.subtitle

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.extractor.DefaultExtractorInput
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
    /** Sniffs [text] and returns the MIME type of the subtitle format that was picked. */
    private fun sniff(text: String): String? {
        val bytes = text.encodeToByteArray()
        val source = ByteArrayDataSource(bytes).apply { open(DataSpec.Builder().setUri("data:").build()) }
        val extractor = SubtitleSniffingExtractor(Format.Builder().build(), DefaultSubtitleParserFactory())
        var picked: Format? = null
        extractor.init(object : ExtractorOutput {
            override fun track(id: Int, type: Int): TrackOutput = object : TrackOutput {
                override fun format(format: Format) { picked = format }
                override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
                    input.read(ByteArray(length), 0, length)
                override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = data.skipBytes(length)
                override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) = Unit
            }
            override fun endTracks() = Unit
            override fun seekMap(seekMap: SeekMap) = Unit
        })
        extractor.sniff(DefaultExtractorInput(source, 0, C.LENGTH_UNSET.toLong()))
        return picked?.codecs
    }

    @Test
    fun picksWebVttThenTtmlThenSubRip() {
        assertEquals("text/vtt", sniff("WEBVTT\n\n00:01.000 --> 00:02.000\nHello\n"))
        assertEquals("application/ttml+xml", sniff("<?xml version=\"1.0\"?><tt xmlns=\"http://www.w3.org/ns/ttml\"><body/></tt>"))
        assertEquals("application/x-subrip", sniff("1\n00:00:01,000 --> 00:00:02,000\nHello\n"))
    }
}
