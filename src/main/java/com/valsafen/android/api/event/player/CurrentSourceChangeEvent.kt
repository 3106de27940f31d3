package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.source.TypedSource

/**
 * Dispatched when the player moves to another of the source's entries; null means none.
 */
interface CurrentSourceChangeEvent : PlayerEvent, Event<CurrentSourceChangeEvent> {
    val currentSource: TypedSource?
}
