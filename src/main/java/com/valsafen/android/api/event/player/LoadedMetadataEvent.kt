package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the ready state first reaches HAVE_METADATA.
 */
interface LoadedMetadataEvent : PlayerEvent, Event<LoadedMetadataEvent>
