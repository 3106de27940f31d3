/*
 * Pairs a changed cue with its text track under the API update-cue event; the cue is a plain
 * property here, while the exit and remove events override theirs.
 */
package com.valsafen.android.internal.event.track.texttrack

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.track.texttrack.UpdateCueEvent as ApiUpdateCueEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class UpdateCueEvent(
    type: EventType<ApiUpdateCueEvent>,
    date: Date,
    val track: TextTrack,
    val cue: TextTrackCue,
) : BaseEvent<ApiUpdateCueEvent>(type, date), ApiUpdateCueEvent
