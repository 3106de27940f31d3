/*
 * Same-named twin of the API SeekingEvent, fixed to PlayerEventTypes.SEEKING; currentTime is
 * class-only, not an interface override.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import java.util.Date

internal class SeekingEvent(
        date: Date,
        val currentTime: Double
) : PlayerEventBase<com.valsafen.android.api.event.player.SeekingEvent>(PlayerEventTypes.SEEKING, date), com.valsafen.android.api.event.player.SeekingEvent
