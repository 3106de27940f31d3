/*
 * Player event with a caller-supplied type; currentTime is not an override, so only this class
 * exposes it.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.CanPlayEvent
import java.util.Date

internal class CanPlayEventImpl(
        type: EventType<CanPlayEvent>,
        date: Date,
        val currentTime: Double
) : PlayerEventBase<CanPlayEvent>(type, date), CanPlayEvent
