package com.valsafen.android.internal.source

import androidx.media3.common.Format
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.WrappingMediaSource

/**
 * The source of a side-loaded subtitle file, with the [format] its cues are exposed in.
 */
internal class SubtitleMediaSource(mediaSource: MediaSource, val format: Format) : WrappingMediaSource(mediaSource)
