/*
 * Cue change event under a caller-supplied type; the aliased import avoids the name clash with the
 * API interface, and track is class-only, not an override.
 */
package com.valsafen.android.internal.event.track.texttrack

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.track.texttrack.CueChangeEvent as ApiCueChangeEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class CueChangeEvent(
    type: EventType<ApiCueChangeEvent>,
    date: Date,
    val track: TextTrack,
) : BaseEvent<ApiCueChangeEvent>(type, date), ApiCueChangeEvent
