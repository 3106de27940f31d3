package com.valsafen.android.api.event.chromecast

import com.valsafen.android.api.event.Event

/**
 * Dispatched when casting fails.
 */
interface ErrorEvent : ChromecastEvent, Event<ErrorEvent>
