/*
 * Writes a report as a positional JSON array: reporting time, session id, license key, version,
 * impression id, MIME type, then a nested array of the events.
 */
package com.valsafen.android.internal.analytics

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class AnalyticsReportSerializer : JsonSerializer<AnalyticsReport> {

    override fun serialize(
        src: AnalyticsReport,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val array = JsonArray()
        array.add(src.reportingTime)
        array.add(src.sessionId)
        array.add(src.licenseKey)
        array.add(src.version)
        array.add(src.impressionId)
        array.add(src.mimeType)
        val eventArray = JsonArray()
        for (event in src.events) {
            // An event that serializes to null still takes a slot as JSON null, so the event
            // positions stay in step with the list.
            eventArray.add(event.serialize() ?: JsonNull.INSTANCE)
        }
        array.add(eventArray)
        return array
    }
}
