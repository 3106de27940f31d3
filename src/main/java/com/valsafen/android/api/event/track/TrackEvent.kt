package com.valsafen.android.api.event.track

import com.valsafen.android.api.event.EventType
import java.util.Date

/**
 * Any event a track dispatches.
 */
interface TrackEvent {
    val type: EventType<*>
    val date: Date
}
