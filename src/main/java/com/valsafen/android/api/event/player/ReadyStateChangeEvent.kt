package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.player.ReadyState

/**
 * Dispatched when the ready state changes.
 */
interface ReadyStateChangeEvent : PlayerEvent, Event<ReadyStateChangeEvent> {
    val readyState: ReadyState
}
