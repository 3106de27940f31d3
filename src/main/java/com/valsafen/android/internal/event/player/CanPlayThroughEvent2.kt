package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.CanPlayThroughEvent
import java.util.Date

internal class CanPlayThroughEvent2(
        type: EventType<CanPlayThroughEvent>,
        date: Date,
        val currentTime: Double
) : PlayerEventBase<CanPlayThroughEvent>(type, date), CanPlayThroughEvent
