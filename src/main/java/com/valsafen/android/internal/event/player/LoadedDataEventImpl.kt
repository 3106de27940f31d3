/*
 * LoadedDataEvent under a caller-supplied type; currentTime is class-only, as it is not declared
 * as an override.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.LoadedDataEvent
import java.util.Date

internal class LoadedDataEventImpl(
        type: EventType<LoadedDataEvent>,
        date: Date,
        val currentTime: Double
) : PlayerEventBase<LoadedDataEvent>(type, date), LoadedDataEvent
