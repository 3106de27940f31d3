package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the ready state reaches HAVE_FUTURE_DATA.
 */
interface CanPlayEvent : PlayerEvent, Event<CanPlayEvent>
