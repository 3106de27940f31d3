/*
 * Supplies media3 subtitle decoders for closed-caption tracks only: CEA-608, either plain or
 * MP4-wrapped, and CEA-708. supportsFormat accepts exactly the MIME types that createDecoder
 * handles, so a caller that checks support first never reaches the exception.
 */
package com.valsafen.android.internal.render

import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.extractor.text.SubtitleDecoder
import androidx.media3.extractor.text.cea.Cea608Decoder
import androidx.media3.extractor.text.cea.Cea708Decoder

internal object CueDecoderFactory : SubtitleDecoderFactory {
    override fun createDecoder(format: Format): SubtitleDecoder {
        when (format.sampleMimeType) {
            MimeTypes.APPLICATION_CEA608, MimeTypes.APPLICATION_MP4CEA608 -> {
                // The non-null assertion holds because the MIME type has just matched a constant.
                // The accessibility channel selects which caption channel is decoded.
                return Cea608Decoder(
                    format.sampleMimeType!!,
                    format.accessibilityChannel,
                    Cea608Decoder.MIN_DATA_CHANNEL_TIMEOUT_MS
                )
            }
            MimeTypes.APPLICATION_CEA708 -> {
                return Cea708Decoder(
                    format.accessibilityChannel,
                    format.initializationData
                )
            }
        }

        // Any other MIME type, including null, ends here.
        throw IllegalArgumentException(
            "Attempted to create decoder for unsupported MIME type: " + format.sampleMimeType
        )
    }

    override fun supportsFormat(format: Format): Boolean {
        return when (format.sampleMimeType) {
            MimeTypes.APPLICATION_CEA608,
            MimeTypes.APPLICATION_MP4CEA608,
            MimeTypes.APPLICATION_CEA708,
            -> true
            else -> false
        }
    }
}
