/*
 * Counterpart of EnterCueEvent: names the single cue that stopped being active, with the same
 * TextTrackCue type.
 */
package com.valsafen.android.api.event.track.texttrack

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.track.TrackEvent
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue

/**
 * Dispatched when [cue] stops being active.
 */
interface ExitCueEvent : TrackEvent, Event<ExitCueEvent> {
    val cue: TextTrackCue
}
