/*
 * Keys for text track events, each typed so that its listener receives the matching event
 * interface. A new EventType with the same name is a different key.
 */
package com.valsafen.android.api.event.track.texttrack

import com.valsafen.android.api.event.EventType

/**
 * The types of the events a text track dispatches.
 */
object TextTrackEventTypes {
    @JvmField val ADDCUE = EventType<AddCueEvent>("addcue")
    @JvmField val REMOVECUE = EventType<RemoveCueEvent>("removecue")
    @JvmField val UPDATECUE = EventType<UpdateCueEvent>("updatecue")
    @JvmField val CUECHANGE = EventType<CueChangeEvent>("cuechange")
    @JvmField val ENTERCUE = EventType<EnterCueEvent>("entercue")
    @JvmField val EXITCUE = EventType<ExitCueEvent>("exitcue")
    /**
     * Unlike the cue events, CHANGE carries the track whose mode changed.
     */
    @JvmField val CHANGE = EventType<ChangeEvent>("change")
}
