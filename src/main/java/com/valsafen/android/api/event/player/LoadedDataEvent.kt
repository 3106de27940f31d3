package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the ready state first reaches HAVE_CURRENT_DATA.
 */
interface LoadedDataEvent : PlayerEvent, Event<LoadedDataEvent>
