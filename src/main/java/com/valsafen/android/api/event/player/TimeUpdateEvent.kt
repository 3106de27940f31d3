package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched while the current time changes.
 */
interface TimeUpdateEvent : PlayerEvent, Event<TimeUpdateEvent>
