package com.valsafen.android.internal.render

import C0.e_2
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import e1.g_2
import f1.c_2
import f1.f_2

internal object CueDecoderFactory : e_2 {
    override fun createDecoder(format: Format): g_2 {
        when (format.sampleMimeType) {
            // Both CEA-608 variants share one decoder, which gets the MIME type to tell them apart
            // and the accessibility channel.
            MimeTypes.APPLICATION_CEA608, MimeTypes.APPLICATION_MP4CEA608 -> {
                return c_2(
                    format.sampleMimeType!!,
                    format.accessibilityChannel
                )
            }
            MimeTypes.APPLICATION_CEA708 -> {
                return f_2(
                    format.accessibilityChannel,
                    format.initializationData
                )
            }
        }

        // Callers must check supportsFormat first, because any other MIME type throws here.
        throw IllegalArgumentException(
            "Attempted to create decoder for unsupported MIME type: " + format.sampleMimeType
        )
    }

    /**
     * Must list exactly the types createDecoder handles.
     */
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
