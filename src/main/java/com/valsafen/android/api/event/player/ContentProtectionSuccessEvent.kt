package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when content protection succeeds.
 */
interface ContentProtectionSuccessEvent : PlayerEvent, Event<ContentProtectionSuccessEvent>
