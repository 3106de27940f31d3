/*
 * Routes samples with the MIME type application/timecode to VttMetadataDecoder and leaves every
 * other format to media3's default metadata decoder factory, whose own support rules still apply.
 * Its supportsFormat and createDecoder agree on that one special type.
 */
package com.valsafen.android.internal.render

import androidx.media3.extractor.metadata.MetadataDecoder
import androidx.media3.common.Format
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory

class TimecodeAwareDecoderFactory : MetadataDecoderFactory {

    private val defaultFactory = MetadataDecoderFactory.DEFAULT

    override fun createDecoder(format: Format): MetadataDecoder {
        return if (format.sampleMimeType == "application/timecode") {
            VttMetadataDecoder()
        } else {
            defaultFactory.createDecoder(format)
        }
    }

    override fun supportsFormat(format: Format): Boolean {
        if (format.sampleMimeType == "application/timecode") {
            return true
        }

        return defaultFactory.supportsFormat(format)
    }
}
