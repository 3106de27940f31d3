/*
 * Builds the new-impression event. The reporter starts a fresh impression id for it, and the task
 * reads its source type to fill the report's MIME type.
 */
package com.valsafen.android.internal.analytics

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.analytics.AnalyticsEventType.NEW_IMPRESSION

internal class NewImpressionEvent(
    private val source: String,
    val sourceType: SourceType?,
    eventTime: Long = System.currentTimeMillis(),
    sequenceNumber: Long = 0
) : AnalyticsEvent(NEW_IMPRESSION, eventTime, sequenceNumber) {

    /**
     * The source type is not written here; only the source string follows the sequence number,
     * type id and time.
     */
    override fun serialize(): JsonElement {
        val array = JsonArray()
        array.add(sequenceNumber)
        array.add(eventType.id)
        array.add(eventTime)
        array.add(source)
        return array
    }
}
