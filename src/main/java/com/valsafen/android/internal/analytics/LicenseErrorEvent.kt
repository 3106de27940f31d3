/*
 * Builds the invalid-license event, which the base class treats as immediate.
 */
package com.valsafen.android.internal.analytics

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.valsafen.android.internal.analytics.AnalyticsEventType.VALSAFEN_INVALID_LICENSE

internal class LicenseErrorEvent(
    private val error: String,
    eventTime: Long = System.currentTimeMillis(),
    sequenceNumber: Long = 0
) : AnalyticsEvent(VALSAFEN_INVALID_LICENSE, eventTime, sequenceNumber) {

    /**
     * Same positional layout as the playback error event but without the current-time slot:
     * sequence number, type id 5, event time, error text.
     */
    override fun serialize(): JsonElement {
        val array = JsonArray()
        array.add(sequenceNumber)
        array.add(eventType.id)
        array.add(eventTime)
        array.add(error)
        return array
    }
}
