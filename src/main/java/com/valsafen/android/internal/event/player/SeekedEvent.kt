/*
 * Same-named twin of the API SeekedEvent, fixed to PlayerEventTypes.SEEKED; currentTime is
 * class-only, not an interface override.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import java.util.Date

internal class SeekedEvent(
        date: Date,
        val currentTime: Double
) : PlayerEventBase<com.valsafen.android.api.event.player.SeekedEvent>(PlayerEventTypes.SEEKED, date), com.valsafen.android.api.event.player.SeekedEvent
