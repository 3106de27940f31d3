package com.valsafen.android.internal.render

import androidx.media3.common.Format
import u0.a_2

class TimecodeAwareDecoderFactory : u0.a_2 {

    private val defaultFactory = a_2.o

    override fun createDecoder(format: Format): Q0.a_2 {
        // Timecode samples get VttMetadataDecoder, and everything else goes to the default
        // factory. Keep this in step with supportsFormat.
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
