package com.valsafen.android.internal.metrics

import androidx.media3.exoplayer.ExoPlayer

/**
 * The metrics of a media3 player. [Metrics][com.valsafen.android.api.metrics.Metrics] exposes no
 * values yet, so there is nothing to reset or to release.
 */
internal class Media3Metrics(exoplayer: ExoPlayer) : MetricsImpl() {
    fun reset() = Unit

    fun destroy() = Unit
}
