package com.valsafen.android.api.event.track.texttrack

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.track.TrackEvent

/**
 * Dispatched when a cue is added to a text track.
 */
interface AddCueEvent : TrackEvent, Event<AddCueEvent>
