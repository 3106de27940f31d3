/*
 * LoadedMetadataEvent under a caller-supplied type, carrying currentTime, which is class-only
 * because it does not override an interface member.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.LoadedMetadataEvent
import java.util.Date

internal class LoadedMetadataEventImpl(
        type: EventType<LoadedMetadataEvent>,
        date: Date,
        val currentTime: Double
) : PlayerEventBase<LoadedMetadataEvent>(type, date), LoadedMetadataEvent
