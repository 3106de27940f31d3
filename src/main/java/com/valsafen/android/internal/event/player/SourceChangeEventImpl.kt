/*
 * Carries the player's new source description, which may be null, as a SOURCECHANGE player event
 * stamped with the given date, or with its creation time if none is given.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.SourceChangeEvent
import com.valsafen.android.api.source.SourceDescription

import java.util.Date

internal class SourceChangeEventImpl(
        date: Date = Date(),
        override val source: SourceDescription?
) :
        PlayerEventBase<SourceChangeEvent>(PlayerEventTypes.SOURCECHANGE, date),
        SourceChangeEvent
