package com.valsafen.android.internal.render

import C0.f_2
import C0.g_2
import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import i0.p0_2

internal class CueTextRenderer(output: f_2, outputLooper: Looper) : ForwardingRenderer(
    g_2(output, outputLooper, CueDecoderFactory)
) {

    override fun supportsFormat(format: Format): Int {
        // Samples that are already media3 cues are claimed here. Every other format falls through
        // to the wrapped renderer.
        if (format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES) {
            return p0_2.e(1, 0, 0, 0)
        }

        return super.supportsFormat(format)
    }
}
