/*
 * Extends the default media3 renderer factory by replacing its metadata and text renderer lists.
 * Metadata goes to a ThumbnailRenderer and a SubtitleRenderer that share one output and looper.
 * Text goes only to CueTextRenderer, and because super is not called, none of the default text
 * renderers are added.
 */
package com.valsafen.android.internal.render

import android.content.Context
import android.os.Looper
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.metadata.MetadataOutput
import com.valsafen.android.internal.text.TextDecoderFactory
import kotlin.time.Duration.Companion.seconds

internal class CustomRenderersFactory(
    context: Context,
    private val outputMetadataEarly: Boolean = false
) : DefaultRenderersFactory(
    context
) {
    companion object {
        /**
         * Passed to ThumbnailRenderer as its intra-only frame threshold of twenty seconds.
         */
        private val THUMBNAIL_INTRA_ONLY_FRAME_THRESHOLD = 20.seconds
    }

    override fun buildMetadataRenderers(
        context: Context,
        output: MetadataOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>
    ) {
        out.add(
            ThumbnailRenderer(
                output,
                outputLooper,
                TextDecoderFactory,
                THUMBNAIL_INTRA_ONLY_FRAME_THRESHOLD
            )
        )
        // outputMetadataEarly is passed through unchanged and defaults to false.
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
        output: TextOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>
    ) {
        out.add(CueTextRenderer(output, outputLooper))
    }
}
