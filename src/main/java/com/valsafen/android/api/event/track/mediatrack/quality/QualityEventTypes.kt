package com.valsafen.android.api.event.track.mediatrack.quality

import com.valsafen.android.api.event.EventType

/**
 * The types of the events a quality dispatches.
 */
object QualityEventTypes {
    @JvmField val UPDATE = EventType<UpdateQualityEvent>("update")
}
