package com.valsafen.android.api.event.chromecast

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the cast state changes.
 */
interface StateChangeEvent : ChromecastEvent, Event<StateChangeEvent>
