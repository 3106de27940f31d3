/*
 * Internal implementation of the API DurationChangeEvent of the same name, hence the fully
 * qualified names; duration is class-only, not an override.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.EventType
import java.util.Date

internal class DurationChangeEvent(
        type: EventType<com.valsafen.android.api.event.player.DurationChangeEvent>,
        date: Date,
        val duration: Double
) : PlayerEventBase<com.valsafen.android.api.event.player.DurationChangeEvent>(type, date), com.valsafen.android.api.event.player.DurationChangeEvent
