package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when play() is called.
 */
interface PlayEvent : PlayerEvent, Event<PlayEvent>
