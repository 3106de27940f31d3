/*
 * Carries the text track a cue was taken from and that cue, and passes the event type and date to
 * BaseEvent, so listeners of the API remove-cue event receive it.
 */
package com.valsafen.android.internal.event.track.texttrack

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.track.texttrack.RemoveCueEvent as ApiRemoveCueEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class RemoveCueEvent(
    type: EventType<ApiRemoveCueEvent>,
    date: Date,
    val track: TextTrack,
    override val cue: TextTrackCue,
) : BaseEvent<ApiRemoveCueEvent>(type, date), ApiRemoveCueEvent
