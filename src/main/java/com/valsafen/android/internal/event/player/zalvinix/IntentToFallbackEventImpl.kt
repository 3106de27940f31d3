/*
 * Announces an intent to fall back as an INTENTTOFALLBACK event timestamped at construction,
 * carrying an optional exception as the reason; a null reason is allowed.
 */
package com.valsafen.android.internal.event.player.zalvinix

import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.zalvinix.IntentToFallbackEvent
import com.valsafen.android.api.event.player.zalvinix.ZalviNixEventTypes

import java.util.Date

internal class IntentToFallbackEventImpl(override val reason: ValsaFenException?) : ZalviNixEvent<IntentToFallbackEvent>(
        ZalviNixEventTypes.INTENTTOFALLBACK, Date()
), IntentToFallbackEvent
