/*
 * Time update fixed to PlayerEventTypes.TIMEUPDATE; currentProgramDateTime may be null, and
 * neither it nor currentTime overrides an interface member.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import java.util.Date

internal class TimeUpdateEvent(
        date: Date,
        val currentTime: Double,
        val currentProgramDateTime: Date?
) : PlayerEventBase<com.valsafen.android.api.event.player.TimeUpdateEvent>(PlayerEventTypes.TIMEUPDATE, date), com.valsafen.android.api.event.player.TimeUpdateEvent
