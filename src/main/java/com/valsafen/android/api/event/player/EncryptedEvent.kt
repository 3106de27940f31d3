package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the media turns out to be encrypted.
 */
interface EncryptedEvent : PlayerEvent, Event<EncryptedEvent>
