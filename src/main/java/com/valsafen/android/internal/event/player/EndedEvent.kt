/*
 * Internal twin of the API EndedEvent; the type is fixed to PlayerEventTypes.ENDED, and
 * currentTime is class-only.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import java.util.Date

internal class EndedEvent(
        date: Date,
        val currentTime: Double
) : PlayerEventBase<com.valsafen.android.api.event.player.EndedEvent>(PlayerEventTypes.ENDED, date), com.valsafen.android.api.event.player.EndedEvent
