package com.valsafen.android.api.event.ads

import com.valsafen.android.api.event.Event

/**
 * Dispatched when an ad begins.
 */
interface AdBeginEvent : AdEvent, Event<AdBeginEvent>
