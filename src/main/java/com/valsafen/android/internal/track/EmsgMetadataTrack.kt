/*
 * Turns each Media3 emsg event message into a cue on a metadata text track, lasting from its
 * presentation time for its stated duration. The cue also carries the scheme, value, id and raw
 * message bytes in a JSON object.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.player.track.nextCueUid
import com.valsafen.android.internal.player.track.texttrack.cue.Cue
import androidx.media3.extractor.metadata.emsg.EventMessage as Entry
import org.json.JSONArray
import org.json.JSONObject
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class EmsgMetadataTrack(player: Media3ContentPlayer, trackGroup: Tracks.Group) :
    MetadataTrackAdapter<Entry>(player, trackGroup, TextTrackType.EMSG) {

    override fun onMetadata(entry: Entry, time: Duration) {
        // A message at 10 s with durationMs 2500 yields a cue from 10.0 to 12.5 seconds.
        val endTime = time + entry.durationMs.toDuration(DurationUnit.MILLISECONDS)
        val cueUid = nextCueUid()
        val cue = Cue(
            "", cueUid, time.toDouble(DurationUnit.SECONDS), endTime.toDouble(DurationUnit.SECONDS),
            JSONObject(
                mapOf(
                    "id" to "",
                    "startTime" to time.toDouble(DurationUnit.SECONDS),
                    "endTime" to endTime.toDouble(DurationUnit.SECONDS),
                    "schemeIDURI" to entry.schemeIdUri,
                    "value" to entry.value,
                    "emsgID" to entry.id,
                    "content" to JSONArray(entry.messageData)
                )
            )
        )
        track.addCue(cue)
        // The ready state is only ever raised to LOADED, never lowered, when a cue arrives.
        if (track.readyState < TextTrackReadyState.LOADED) {
            track.readyState = TextTrackReadyState.LOADED
        }
    }

}
