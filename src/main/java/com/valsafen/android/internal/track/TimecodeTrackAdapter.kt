/*
 * Turns each timecode entry from a VTT metadata stream into a cue at its presentation time, and
 * moves the track to LOADED once entries arrive.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.text.VttMetadataEntry
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds

internal class TimecodeTrackAdapter(
    player: Media3ContentPlayer,
    trackGroup: Tracks.Group
) : MetadataTrackAdapter<VttMetadataEntry>(player, trackGroup, TextTrackType.TIMECODE) {

    /**
     * The check throws IllegalStateException for an unset presentation time. Ready states are
     * compared by order, so a track already at or past LOADED keeps its state.
     */
    override fun onMetadata(entry: VttMetadataEntry, presentationTime: Duration) {
        check(presentationTime != C.TIME_UNSET.microseconds)
        track.addCue(TimeCodeCue(presentationTime, entry.timeCode))
        if (track.readyState < TextTrackReadyState.LOADED) {
            track.readyState = TextTrackReadyState.LOADED
        }
    }
}
