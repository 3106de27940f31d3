/*
 * Wraps a loaded Endpoint in an ENDPOINTLOADED event; the timestamp is fixed at construction and
 * cannot be passed in.
 */
package com.valsafen.android.internal.event.player.zalvinix

import com.valsafen.android.api.event.player.zalvinix.EndpointLoadedEvent
import com.valsafen.android.api.event.player.zalvinix.ZalviNixEventTypes
import com.valsafen.android.api.zalvinix.Endpoint

import java.util.Date

internal class EndpointLoadedEventImpl(override val endpoint: Endpoint) : ZalviNixEvent<EndpointLoadedEvent>(
        ZalviNixEventTypes.ENDPOINTLOADED, Date()
), EndpointLoadedEvent
