/*
 * Same-named twin of the API PlayingEvent, fixed to PlayerEventTypes.PLAYING; currentTime is
 * class-only, not an interface override.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import java.util.Date

internal class PlayingEvent(
        date: Date,
        val currentTime: Double
) : PlayerEventBase<com.valsafen.android.api.event.player.PlayingEvent>(PlayerEventTypes.PLAYING, date), com.valsafen.android.api.event.player.PlayingEvent
