package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.EventType
import java.util.Date

/**
 * Any event a player dispatches; the [type] tells which one it is.
 */
interface PlayerEvent {
    val type: EventType<*>
    val date: Date
}
