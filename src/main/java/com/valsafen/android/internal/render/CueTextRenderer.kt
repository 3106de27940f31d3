package com.valsafen.android.internal.render

import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.RendererCapabilities

internal class CueTextRenderer(output: TextOutput, outputLooper: Looper) : ForwardingRenderer(
    TextRenderer(output, outputLooper, CueDecoderFactory)
) {

    override fun supportsFormat(format: Format): Int {
        // Samples that are already media3 cues are refused here, so that SubtitleRenderer takes them.
        // Every other format falls through to the wrapped renderer.
        if (format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE)
        }

        return super.supportsFormat(format)
    }
}
