/*
 * Shares its name with the API LoadStartEvent, hence qualified names; it carries only the
 * caller-supplied type and date.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.EventType
import java.util.Date

internal class LoadStartEvent(
        type: EventType<com.valsafen.android.api.event.player.LoadStartEvent>,
        date: Date
) : PlayerEventBase<com.valsafen.android.api.event.player.LoadStartEvent>(type, date), com.valsafen.android.api.event.player.LoadStartEvent
