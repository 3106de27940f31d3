package com.valsafen.android.api.event.player.zalvinix

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.error.ValsaFenException

/**
 * Dispatched when the player intends to fall back to another endpoint; the reason may be null.
 */
interface IntentToFallbackEvent : PlayerEvent, Event<IntentToFallbackEvent> {
    val reason: ValsaFenException?
}
