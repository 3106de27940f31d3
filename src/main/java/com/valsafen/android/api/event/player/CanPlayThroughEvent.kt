package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the ready state reaches HAVE_ENOUGH_DATA.
 */
interface CanPlayThroughEvent : PlayerEvent, Event<CanPlayThroughEvent>
