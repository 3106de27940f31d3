/*
 * Keys for the ZalviNix distribution events. Each of these events extends PlayerEvent, so the keys
 * register on a Player just as PlayerEventTypes do.
 */
package com.valsafen.android.api.event.player.zalvinix

import com.valsafen.android.api.event.EventType

/**
 * The types of the ZalviNix events a player dispatches.
 */
object ZalviNixEventTypes {
    @JvmField val DISTRIBUTIONLOADSTART = EventType<DistributionLoadStartEvent>("distributionloadstart")
    @JvmField val DISTRIBUTIONOFFLINE = EventType<DistributionOfflineEvent>("distributionoffline")
    @JvmField val ENDPOINTLOADED = EventType<EndpointLoadedEvent>("endpointloaded")
    @JvmField val INTENTTOFALLBACK = EventType<IntentToFallbackEvent>("intenttofallback")
}
