package com.valsafen.android.internal.text

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory
import androidx.media3.extractor.metadata.MetadataDecoder
import androidx.media3.extractor.text.CueDecoder

/**
 * Decodes text samples that already hold media3 cues into one [SubtitleCueEntry] each, so text
 * tracks can be rendered as metadata.
 */
internal object TextDecoderFactory : MetadataDecoderFactory {
    override fun supportsFormat(format: Format): Boolean =
        format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES

    override fun createDecoder(format: Format): MetadataDecoder {
        val cueDecoder = CueDecoder()
        return MetadataDecoder { inputBuffer ->
            val data = inputBuffer.data ?: return@MetadataDecoder null
            val bytes = ByteArray(data.remaining()).also { data.get(it) }
            Metadata(SubtitleCueEntry(format, cueDecoder.decode(inputBuffer.timeUs, bytes, 0, bytes.size)))
        }
    }
}
