package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched while media data loads.
 */
interface ProgressEvent : PlayerEvent, Event<ProgressEvent>
