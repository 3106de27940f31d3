package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.player.CurrentSourceChangeEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.source.TypedSource
import java.util.Date

/**
 * The player moved to another entry of its source; the date is construction time.
 */
internal class CurrentSourceChangeEventImpl(
        override val currentSource: TypedSource?
) : PlayerEventBase<CurrentSourceChangeEvent>(PlayerEventTypes.CURRENTSOURCECHANGE, Date()), CurrentSourceChangeEvent
