/*
 * ProgressEvent under a caller-supplied type, unlike the fixed-type events; currentTime is
 * class-only, not an interface override.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.ProgressEvent
import java.util.Date

internal class ProgressEventImpl(
        type: EventType<ProgressEvent>,
        date: Date,
        val currentTime: Double
) : PlayerEventBase<ProgressEvent>(type, date), ProgressEvent
