/*
 * A text track cue whose times can change, carrying a media3 cue for drawing.
 */
package com.valsafen.android.internal.player.track.texttrack.cue

class ExoTextTrackCue(
    id: String,
    uid: Long,
    startTime: Double,
    endTime: Double,
    override val cue: androidx.media3.common.text.Cue,
) : TextTrackCueImpl(id, uid, startTime, endTime), InternalCue
