package com.valsafen.android.internal.player.track.texttrack.cue

/**
 * A cue that the subtitle view can draw as [cue].
 */
interface InternalCue {
    val cue: androidx.media3.common.text.Cue
}
