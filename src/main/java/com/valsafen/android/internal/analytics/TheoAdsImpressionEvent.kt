/*
 * Builds the ad impression event, which carries nothing beyond the sequence number, type id 9 and
 * event time.
 */
package com.valsafen.android.internal.analytics

import com.google.gson.JsonArray
import com.valsafen.android.internal.analytics.AnalyticsEventType.THEOADS_IMPRESSION

internal class TheoAdsImpressionEvent :
    AnalyticsEvent(THEOADS_IMPRESSION) {

    override fun serialize(): JsonArray {
        val array = JsonArray()
        array.add(sequenceNumber)
        array.add(eventType.id)
        array.add(eventTime)
        return array
    }
}
