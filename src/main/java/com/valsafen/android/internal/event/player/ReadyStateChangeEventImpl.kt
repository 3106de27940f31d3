/*
 * Ready state change event fixed to PlayerEventTypes.READYSTATECHANGE; readyState overrides the
 * ReadyStateChangeEvent member, while currentTime exists only on this internal class.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.ReadyStateChangeEvent
import com.valsafen.android.api.player.ReadyState
import java.util.Date

internal class ReadyStateChangeEventImpl(
        date: Date,
        val currentTime: Double,
        override val readyState: ReadyState
) : PlayerEventBase<ReadyStateChangeEvent>(PlayerEventTypes.READYSTATECHANGE, date), ReadyStateChangeEvent
