package com.valsafen.android.api.event.track.texttrack

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.track.TrackEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack

/**
 * Dispatched when the mode of [track] changes.
 */
interface ChangeEvent : TrackEvent, Event<ChangeEvent> {
    val track: TextTrack
}
