package com.valsafen.android.api.event.track.texttrack.list

import com.valsafen.android.api.event.EventType

/**
 * The types of the events a text track list dispatches.
 */
object TextTrackListEventTypes {
    @JvmField val ADDTRACK = EventType<AddTrackEvent>("addtrack")
    @JvmField val REMOVETRACK = EventType<RemoveTrackEvent>("removetrack")
}
