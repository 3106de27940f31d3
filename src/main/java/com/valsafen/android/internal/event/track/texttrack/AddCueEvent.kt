/*
 * Added-cue event under a caller-supplied type; the API interface is aliased because this class
 * reuses its name, and track and cue are class-only fields.
 */
package com.valsafen.android.internal.event.track.texttrack

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.track.texttrack.AddCueEvent as ApiAddCueEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class AddCueEvent(
    type: EventType<ApiAddCueEvent>,
    date: Date,
    val track: TextTrack,
    val cue: TextTrackCue,
) : BaseEvent<ApiAddCueEvent>(type, date), ApiAddCueEvent
