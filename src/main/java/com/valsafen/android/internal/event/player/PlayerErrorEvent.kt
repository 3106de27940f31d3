package com.valsafen.android.internal.event.player

import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import java.util.Date

/**
 * A player error; error is the exception's message, empty when it has none.
 */
internal class PlayerErrorEvent(
        date: Date,
        override val errorObject: ValsaFenException
) : PlayerEventBase<ErrorEvent>(PlayerEventTypes.ERROR, date), ErrorEvent {
    override val error: String
        get() = errorObject.message ?: ""
}
