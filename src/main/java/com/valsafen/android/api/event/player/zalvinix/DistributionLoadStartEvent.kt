package com.valsafen.android.api.event.player.zalvinix

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.player.PlayerEvent

/**
 * Dispatched when loading a ZalviNix distribution starts.
 */
interface DistributionLoadStartEvent : PlayerEvent, Event<DistributionLoadStartEvent> {
    val distributionId: String
}
