package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when playback stops for lack of data.
 */
interface WaitingEvent : PlayerEvent, Event<WaitingEvent>
