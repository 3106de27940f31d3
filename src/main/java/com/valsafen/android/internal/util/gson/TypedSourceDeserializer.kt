/*
 * Picks the concrete TypedSource class for a JSON source object and parses the object again as
 * that class. An "integration" field selects MediaTailorSource or ZalviNixSource, lets TAM fall
 * through, and rejects any other value. Otherwise a ZALVINIX mime type in "type" selects
 * ZalviNixSource, and anything else becomes a plain TypedSource. Every branch re-serializes the
 * object and passes it to GsonProvider.fromJson, which uses the base instance without this
 * deserializer.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.mediatailor.MediaTailorSource
import com.valsafen.android.api.zalvinix.ZalviNixSource
import com.valsafen.android.internal.source.SourceIntegration
import java.lang.reflect.Type

internal class TypedSourceDeserializer : JsonDeserializer<TypedSource> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): TypedSource? {
        // Throws if the element is not a JSON object, for example an array or a string.
        val jsonObject: JsonObject = json.asJsonObject

        if (jsonObject.has("integration")) {
            var integration = SourceIntegration.from(jsonObject.get("integration").asString)

            when (integration) {
                SourceIntegration.MEDIATAILOR -> {
                    return GsonProvider.fromJson(jsonObject.toString(), MediaTailorSource::class.java)
                }
                SourceIntegration.ZALVINIX -> {
                    return GsonProvider.fromJson(jsonObject.toString(), ZalviNixSource::class.java)
                }
                SourceIntegration.TAM -> {
                    // Continues below like a source without integration
                }
                else -> {
                    // An integration other than the three handled here stops parsing of the whole
                    // source.
                    throw JsonParseException("Deserializer NOT implemented")
                }
            }
        }
        // A ZALVINIX mime type selects ZalviNixSource even when "integration" is absent.
        if (jsonObject.has("type") && jsonObject.get("type").asString == SourceType.ZALVINIX.mimeType) {
            // Handle ZalviNixSource source
            return GsonProvider.fromJson(json.toString(), ZalviNixSource::class.java)
        }
        // Handle default source
        return GsonProvider.fromJson(jsonObject.toString(), TypedSource::class.java)
    }
}
