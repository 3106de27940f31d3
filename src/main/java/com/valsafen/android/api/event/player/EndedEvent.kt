package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when playback reaches the end.
 */
interface EndedEvent : PlayerEvent, Event<EndedEvent>
