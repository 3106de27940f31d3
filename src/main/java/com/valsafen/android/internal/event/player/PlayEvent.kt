/*
 * Same-named twin of the API PlayEvent, typed PlayerEventTypes.PLAY; currentTime is class-only,
 * not an override.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import java.util.Date

internal class PlayEvent(
        date: Date,
        val currentTime: Double
) : PlayerEventBase<com.valsafen.android.api.event.player.PlayEvent>(PlayerEventTypes.PLAY, date), com.valsafen.android.api.event.player.PlayEvent
