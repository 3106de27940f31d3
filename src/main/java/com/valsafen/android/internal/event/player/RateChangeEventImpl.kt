/*
 * Rate change event fixed to PlayerEventTypes.RATECHANGE; playbackRate overrides the interface
 * member, while currentTime is reachable only through this class.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.RateChangeEvent
import java.util.Date

internal class RateChangeEventImpl(
        date: Date,
        val currentTime: Double,
        override val playbackRate: Double
) : PlayerEventBase<RateChangeEvent>(PlayerEventTypes.RATECHANGE, date), RateChangeEvent
