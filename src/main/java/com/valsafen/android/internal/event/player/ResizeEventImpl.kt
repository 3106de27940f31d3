/*
 * Resize event fixed to PlayerEventTypes.RESIZE; width and height override the interface members,
 * while currentTime exists only on this class.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.ResizeEvent
import java.util.Date

internal class ResizeEventImpl(
        date: Date,
        val currentTime: Double,
        override val width: Int,
        override val height: Int
) : PlayerEventBase<ResizeEvent>(PlayerEventTypes.RESIZE, date), ResizeEvent
