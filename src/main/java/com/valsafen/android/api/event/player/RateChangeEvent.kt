package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the playback rate changes.
 */
interface RateChangeEvent : PlayerEvent, Event<RateChangeEvent> {
    val playbackRate: Double
}
