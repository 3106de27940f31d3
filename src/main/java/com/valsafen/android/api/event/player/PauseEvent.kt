package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the player pauses.
 */
interface PauseEvent : PlayerEvent, Event<PauseEvent>
