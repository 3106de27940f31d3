/*
 * Volume change event fixed to PlayerEventTypes.VOLUMECHANGE; volume overrides the interface
 * member, while currentTime exists only on this class.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.VolumeChangeEvent
import java.util.Date

internal class VolumeChangeEventImpl(
        date: Date,
        val currentTime: Double,
        override val volume: Double
) : PlayerEventBase<VolumeChangeEvent>(PlayerEventTypes.VOLUMECHANGE, date), VolumeChangeEvent
