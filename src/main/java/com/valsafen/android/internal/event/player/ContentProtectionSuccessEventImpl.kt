/*
 * Content protection success event with a message string under a caller-supplied type; message is
 * class-only, not an interface override.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.ContentProtectionSuccessEvent
import java.util.Date

internal class ContentProtectionSuccessEventImpl(
        type: EventType<ContentProtectionSuccessEvent>,
        date: Date,
        val message: String
) : PlayerEventBase<ContentProtectionSuccessEvent>(type, date), ContentProtectionSuccessEvent
