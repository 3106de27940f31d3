package com.valsafen.android.api.event.player.zalvinix

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.player.PlayerEvent

/**
 * Dispatched when a ZalviNix distribution is offline.
 */
interface DistributionOfflineEvent : PlayerEvent, Event<DistributionOfflineEvent> {
    val distributionId: String
}
