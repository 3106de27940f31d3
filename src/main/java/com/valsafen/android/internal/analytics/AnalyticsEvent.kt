/*
 * Base type for every analytics event: holds the event type, the creation time and a sequence
 * number that the reporter assigns before sending.
 */
package com.valsafen.android.internal.analytics

import com.google.gson.JsonElement
import com.valsafen.android.internal.analytics.AnalyticsEventType.NEW_IMPRESSION
import com.valsafen.android.internal.analytics.AnalyticsEventType.VALSAFEN_INVALID_LICENSE

abstract class AnalyticsEvent(
    val eventType: AnalyticsEventType,
    val eventTime: Long = System.currentTimeMillis(),
    var sequenceNumber: Long = 0
) {
    /**
     * True only for the new-impression and invalid-license types.
     */
    fun isImmediateEvent(): Boolean {
        return eventType === NEW_IMPRESSION || eventType === VALSAFEN_INVALID_LICENSE
    }

    abstract fun serialize(): JsonElement?
}
