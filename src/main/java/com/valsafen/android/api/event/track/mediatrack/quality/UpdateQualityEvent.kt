package com.valsafen.android.api.event.track.mediatrack.quality

import com.valsafen.android.api.event.Event

/**
 * Dispatched when the properties of a quality change.
 */
interface UpdateQualityEvent : Event<UpdateQualityEvent>
