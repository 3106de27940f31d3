package com.valsafen.android.api.event.track.texttrack

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.track.TrackEvent

/**
 * Dispatched when the active cues of a text track change.
 */
interface CueChangeEvent : TrackEvent, Event<CueChangeEvent>
