package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.error.ValsaFenException

/**
 * Dispatched when the player fails: [errorObject] holds the failure, [error] its message.
 */
interface ErrorEvent : PlayerEvent, Event<ErrorEvent> {
    val error: String
    val errorObject: ValsaFenException
}
