/*
 * Shares its name with the API PauseEvent; the type is always PlayerEventTypes.PAUSE and
 * currentTime is class-only.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import java.util.Date

internal class PauseEvent(
        date: Date,
        val currentTime: Double
) : PlayerEventBase<com.valsafen.android.api.event.player.PauseEvent>(PlayerEventTypes.PAUSE, date), com.valsafen.android.api.event.player.PauseEvent
