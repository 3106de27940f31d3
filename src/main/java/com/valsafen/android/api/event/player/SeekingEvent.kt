package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when a seek starts.
 */
interface SeekingEvent : PlayerEvent, Event<SeekingEvent>
