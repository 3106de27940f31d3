/*
 * Routes an SSAI description object by its "integration" string. GOOGLE_DAI goes to
 * GoogleDaiConfiguration, which GoogleDaiConfigurationDeserializer can then split by
 * availabilityType. Every other value, including one SsaiIntegration.from does not recognise, is
 * deserialized as CustomSsaiDescription.
 */
package com.valsafen.android.internal.util.gson

import com.valsafen.android.api.source.ssai.CustomSsaiDescription
import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.ssai.SsaiDescription
import com.valsafen.android.api.source.ssai.SsaiIntegration
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class SsaiDescriptionDeserializer : JsonDeserializer<SsaiDescription> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): SsaiDescription {
        // "integration" is required; without it JsonParseException is thrown.
        if (!json.asJsonObject.asMap().containsKey("integration")) {
            throw JsonParseException("Integration does not exist")
        }
        val integrationName = json.asJsonObject.get("integration").asString
        // If CustomSsaiDescriptionTypeAdapter is registered, custom descriptions go on to
        // CustomSsaiDescriptionRegistry, where an unregistered integration yields null rather than
        // an error.
        return when (SsaiIntegration.from(integrationName)) {
            SsaiIntegration.GOOGLE_DAI -> context.deserialize<GoogleDaiConfiguration>(json, GoogleDaiConfiguration::class.java)
            else -> context.deserialize<CustomSsaiDescription>(json, CustomSsaiDescription::class.java)
        }
    }
}
