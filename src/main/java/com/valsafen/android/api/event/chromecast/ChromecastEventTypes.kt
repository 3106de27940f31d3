package com.valsafen.android.api.event.chromecast

import com.valsafen.android.api.event.EventType

/**
 * The types of the events a Chromecast dispatches.
 */
object ChromecastEventTypes {
    @JvmField val STATECHANGE = EventType<StateChangeEvent>("statechange")
    @JvmField val ERROR = EventType<ErrorEvent>("error")
}
