/*
 * CanPlayThroughEvent with a caller-supplied type; currentTime is class-only, since it is not
 * declared as an interface override.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.CanPlayThroughEvent
import java.util.Date

internal class CanPlayThroughEventImpl(
        type: EventType<CanPlayThroughEvent>,
        date: Date,
        val currentTime: Double
) : PlayerEventBase<CanPlayThroughEvent>(type, date), CanPlayThroughEvent
