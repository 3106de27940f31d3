/*
 * Holds one batch of events with its session, license and impression context, and turns it into an
 * ASCII JSON string through a custom serializer registered with the shared provider.
 */
package com.valsafen.android.internal.analytics

import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.util.gson.GsonProvider
import com.valsafen.android.internal.util.Json

class AnalyticsReport(
    val reportingTime: Long,
    val sessionId: String,
    val licenseKey: String,
    val version: String,
    impressionId: String?,
    sourceType: SourceType?,
    val events: List<AnalyticsEvent>
) {

    /**
     * A missing impression id or MIME type becomes "unknown", so the serialized report always has
     * a string in both slots.
     */
    val impressionId: String = impressionId ?: "unknown"
    val mimeType: String = sourceType?.mimeType ?: "unknown"

    fun serialize(): String {
        // The custom serializer is registered lazily on first use
        if (!serializerRegistered) {
            GsonProvider.registerTypeAdapter(
                AnalyticsReport::class.java,
                AnalyticsReportSerializer(),
                false
            )
            serializerRegistered = true
        }
        return Json.jsonStringifyAscii(this)
    }

    companion object {
        /**
         * Held in the companion object, so registration happens once for the class rather than
         * once per report.
         */
        private var serializerRegistered: Boolean = false
    }
}
