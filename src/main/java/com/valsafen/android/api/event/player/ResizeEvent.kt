package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the video size changes.
 */
interface ResizeEvent : PlayerEvent, Event<ResizeEvent> {
    val width: Int
    val height: Int
}
