package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.source.SourceDescription

/**
 * Dispatched when the source changes; a null source means none is set.
 */
interface SourceChangeEvent : PlayerEvent, Event<SourceChangeEvent> {
    val source: SourceDescription?
}
