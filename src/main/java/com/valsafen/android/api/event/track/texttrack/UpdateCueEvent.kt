package com.valsafen.android.api.event.track.texttrack

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.track.TrackEvent

/**
 * Dispatched when a cue of a text track changes.
 */
interface UpdateCueEvent : TrackEvent, Event<UpdateCueEvent>
