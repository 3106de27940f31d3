package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the duration changes.
 */
interface DurationChangeEvent : PlayerEvent, Event<DurationChangeEvent>
