package com.valsafen.android.api.event.chromecast

import com.valsafen.android.api.event.EventType
import java.util.Date

/**
 * Any event of a player's Chromecast.
 */
interface ChromecastEvent {
    val type: EventType<*>
    val date: Date
}
