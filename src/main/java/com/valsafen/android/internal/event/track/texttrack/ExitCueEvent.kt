/*
 * Binds a cue that playback has left to the text track holding it and the time of the event, and
 * exposes both through the API's exit-cue event.
 */
package com.valsafen.android.internal.event.track.texttrack

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.track.texttrack.ExitCueEvent as ApiExitCueEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class ExitCueEvent(
    type: EventType<ApiExitCueEvent>,
    date: Date,
    val track: TextTrack,
    override val cue: TextTrackCue,
) : BaseEvent<ApiExitCueEvent>(type, date), ApiExitCueEvent
