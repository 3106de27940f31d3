/*
 * Converts ID3 frames into Id3Cue objects and keeps their time ranges contiguous, so each cue ends
 * where the next distinct start time begins. A new cue starts open-ended at positive infinity.
 * Depending on where it falls among the existing cues, it then either closes the earlier cues that
 * share the nearest preceding start time, or takes its end from the following cue.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.metadata.id3.ID3Converter
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.player.track.nextCueUid
import com.valsafen.android.internal.player.track.texttrack.cue.Cue
import com.valsafen.android.internal.player.track.texttrack.cue.Id3Cue
import androidx.media3.extractor.metadata.id3.Id3Frame as Id3Entry
import kotlin.time.Duration
import kotlin.time.DurationUnit

internal class ID3MetadataTrack(player: Media3ContentPlayer, trackGroup: Tracks.Group) :
    MetadataTrackAdapter<Id3Entry>(player, trackGroup, TextTrackType.ID3) {

    override fun onMetadata(entry: Id3Entry, time: Duration) {
        val startTime = time.toDouble(DurationUnit.SECONDS)
        // A frame the converter maps to null produces no cue and leaves the ready state unchanged.
        val frame = ID3Converter.toTheo(entry) ?: return
        val newCue: Cue = Id3Cue(
            "", nextCueUid(), startTime, Double.POSITIVE_INFINITY,
            frame
        )
        val trackCues = track.cues
        val cues = trackCues.asList()
        if (cues.isNotEmpty()) {
            val lastCue = cues.last()
            // When the new cue comes after the last one, every trailing cue that shares the last
            // start time is ended at the new start. Cues at 5, 8 and 8 followed by one at 10 give
            // both 8-second cues an end of 10.
            if (lastCue.startTime < newCue.startTime) {
                var i = cues.lastIndex
                val newStartTime = newCue.startTime
                val newId = cues[i].startTime
                while (i > -1 && cues[i].startTime == newId) {
                    cues[i--].endTime = newStartTime
                }
            } else {
                val firstCue = cues.first()
                if (firstCue.startTime > newCue.startTime) {
                    newCue.endTime = firstCue.startTime
                } else {
                    // A negative index is decoded as -(insertion point + 1). With cues at 2 and 6,
                    // a new cue at 4 gets insertion point 1, ends at 6, and makes the cue at 2 end
                    // at 4. A found index leaves all end times untouched.
                    val cueIndex = trackCues.findCueIndex(newCue)
                    if (cueIndex < 0) {
                        val insertionPoint = -(cueIndex + 1)
                        cues.getOrNull(insertionPoint)?.apply {
                            newCue.endTime = startTime
                        }
                        val prev = cues.getOrNull(insertionPoint - 1)
                        if (prev != null && prev.startTime < newCue.startTime) {
                            var i = insertionPoint - 1
                            val newStartTime = newCue.startTime
                            val newId = cues[i].startTime
                            while (i > -1 && cues[i].startTime == newId) {
                                cues[i--].endTime = newStartTime
                            }
                        }
                    }
                }
            }
        }
        track.addCue(newCue)
        if (track.readyState < TextTrackReadyState.LOADED) {
            track.readyState = TextTrackReadyState.LOADED
        }
    }
}
