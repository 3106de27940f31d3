package com.valsafen.android.internal.render

import android.content.Context
import android.os.Looper
import C0.f_2
import i0.m_2
import i0.n0_2
import u0.b_2
import com.valsafen.android.internal.text.TextDecoderFactory
import kotlin.time.Duration.Companion.seconds

internal class CustomRenderersFactory(
    context: Context,
    private val outputMetadataEarly: Boolean = false
) : m_2(
    context
) {
    companion object {
        private val THUMBNAIL_INTRA_ONLY_FRAME_THRESHOLD = 20.seconds
    }

    override fun buildMetadataRenderers(
        context: Context,
        output: b_2,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<n0_2>
    ) {
        // Both metadata renderers share one output and looper. Thumbnails use TextDecoderFactory,
        // while subtitles use the timecode-aware factory.
        out.add(
            ThumbnailRenderer(
                output,
                outputLooper,
                TextDecoderFactory,
                THUMBNAIL_INTRA_ONLY_FRAME_THRESHOLD
            )
        )
        out.add(
            SubtitleRenderer(
                output,
                outputLooper,
                TimecodeAwareDecoderFactory(),
                outputMetadataEarly
            )
        )
    }

    override fun buildTextRenderers(
        context: Context,
        output: f_2,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<n0_2>
    ) {
        // CueTextRenderer is the only text renderer added.
        out.add(CueTextRenderer(output, outputLooper))
    }
}
