/*
 * Same-named twin of the API WaitingEvent, fixed to PlayerEventTypes.WAITING; currentTime is
 * class-only, not an interface override.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import java.util.Date

internal class WaitingEvent(
        date: Date,
        val currentTime: Double
) : PlayerEventBase<com.valsafen.android.api.event.player.WaitingEvent>(PlayerEventTypes.WAITING, date), com.valsafen.android.api.event.player.WaitingEvent
