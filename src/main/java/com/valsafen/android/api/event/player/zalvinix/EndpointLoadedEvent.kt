package com.valsafen.android.api.event.player.zalvinix

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.zalvinix.Endpoint

/**
 * Dispatched when an endpoint of the distribution is loaded.
 */
interface EndpointLoadedEvent : PlayerEvent, Event<EndpointLoadedEvent> {
    val endpoint: Endpoint
}
