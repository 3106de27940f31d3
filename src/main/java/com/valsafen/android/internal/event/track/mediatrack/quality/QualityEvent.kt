/*
 * Quality update event holding only a caller-supplied type and date; it extends BaseEvent directly
 * rather than the player event base.
 */
package com.valsafen.android.internal.event.track.mediatrack.quality

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.track.mediatrack.quality.UpdateQualityEvent
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class QualityEvent(type: EventType<UpdateQualityEvent>, date: Date) : BaseEvent<UpdateQualityEvent>(type, date), UpdateQualityEvent
