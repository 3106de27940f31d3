package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the volume or muted state changes.
 */
interface VolumeChangeEvent : PlayerEvent, Event<VolumeChangeEvent> {
    val volume: Double
}
