package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the player starts loading a source.
 */
interface LoadStartEvent : PlayerEvent, Event<LoadStartEvent>
