/*
 * Content protection failure event holding a ValsaFenException under a caller-supplied type; error
 * is not an override, so only this class exposes it.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.ContentProtectionErrorEvent
import java.util.Date

internal class ContentProtectionErrorEventImpl(
        type: EventType<ContentProtectionErrorEvent>,
        date: Date,
        val error: ValsaFenException
) : PlayerEventBase<ContentProtectionErrorEvent>(type, date), ContentProtectionErrorEvent
