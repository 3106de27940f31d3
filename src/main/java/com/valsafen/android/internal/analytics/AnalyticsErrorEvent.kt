/*
 * Builds the error event sent when playback fails, serialized as a flat JSON array that also
 * carries the playback position.
 */
package com.valsafen.android.internal.analytics

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.valsafen.android.internal.analytics.AnalyticsEventType.VALSAFEN_ERROR

internal class AnalyticsErrorEvent(
    private val error: String,
    private val currentTime: Long,
    eventTime: Long = System.currentTimeMillis(),
    sequenceNumber: Long = 0
) : AnalyticsEvent(VALSAFEN_ERROR, eventTime, sequenceNumber) {

    /**
     * Fields are positional, so this order is the wire format: sequence number, type id 4, event
     * time, current time, then the error text.
     */
    override fun serialize(): JsonElement {
        val array = JsonArray()
        array.add(sequenceNumber)
        array.add(eventType.id)
        array.add(eventTime)
        array.add(currentTime)
        array.add(error)
        return array
    }
}
