/*
 * Chooses the concrete DRM configuration class for a JSON object from its "integration" string. A
 * name that DRMIntegrationId.from resolves to one of the nine listed ids goes back to the Gson
 * context as that subclass, so any adapter for that subclass applies. A name that resolves to null
 * is rejected. Every other case, including an object with no "integration" key, is parsed as a
 * plain DRMConfiguration through a private Gson instance.
 */
package com.valsafen.android.internal.util.gson

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.AxinomDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.AzureDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.ConaxDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.DRMTodayConfiguration
import com.valsafen.android.api.source.drm.preintegration.IrdetoConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.TitaniumDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.VudrmDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.XstreamConfiguration
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.internal.Primitives
import com.google.gson.internal.bind.JsonTreeReader
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class DRMConfigurationDeserializer : JsonDeserializer<DRMConfiguration> {
    /**
     * This is a bare Gson with no registered adapters, so parsing DRMConfiguration through it
     * reflects over the class. context.deserialize with that type would instead dispatch to
     * whatever deserializer the calling Gson holds for DRMConfiguration.
     */
    private val gson = Gson()

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DRMConfiguration {
        // The inner when returns from the function directly, so the outer if yields a value only
        // in its else branch.
        return if (json.asJsonObject.asMap().containsKey("integration")) {
            val integrationName = json.asJsonObject.get("integration").asString
            // The id returned here decides the branch. Matching rules such as case handling belong
            // to DRMIntegrationId.from.
            val integrationId = DRMIntegrationId.from(integrationName)
            // A null id throws JsonParseException; a known id with no case here falls to the generic parse.
            return when (integrationId) {
                // Each listed id re-enters the context with a concrete class, so that class's own
                // deserializer handles the fields if one is registered, for example
                // KeyOSDRMConfigurationDeserializer for KEYOS.
                DRMIntegrationId.TITANIUM -> context.deserialize<TitaniumDRMConfiguration>(json, TitaniumDRMConfiguration::class.java)
                DRMIntegrationId.VUDRM -> context.deserialize<VudrmDRMConfiguration>(json, VudrmDRMConfiguration::class.java)
                DRMIntegrationId.KEYOS -> context.deserialize<KeyOSDRMConfiguration>(json, KeyOSDRMConfiguration::class.java)
                DRMIntegrationId.CONAX -> context.deserialize<ConaxDRMConfiguration>(json, ConaxDRMConfiguration::class.java)
                DRMIntegrationId.DRMTODAY -> context.deserialize<DRMTodayConfiguration>(json, DRMTodayConfiguration::class.java)
                DRMIntegrationId.IRDETO -> context.deserialize<IrdetoConfiguration>(json, IrdetoConfiguration::class.java)
                DRMIntegrationId.XSTREAM -> context.deserialize<XstreamConfiguration>(json, XstreamConfiguration::class.java)
                DRMIntegrationId.AXINOM -> context.deserialize<AxinomDRMConfiguration>(json, AxinomDRMConfiguration::class.java)
                DRMIntegrationId.AZURE -> context.deserialize<AzureDRMConfiguration>(json, AzureDRMConfiguration::class.java)
                null -> throw JsonParseException("DRM Integration does not exist")
                else -> {
                    // default to generic DRMConfiguration
                    val parsed = gson.fromJson(JsonTreeReader(json), TypeToken.get(DRMConfiguration::class.java))
                    // Primitives.wrap returns a non-primitive class unchanged, so this line is a
                    // checked cast of the parsed value to DRMConfiguration.
                    Primitives.wrap(DRMConfiguration::class.java).cast(parsed)
                }
            }
        } else {
            // default to generic DRMConfiguration
            val parsed = gson.fromJson(JsonTreeReader(json), TypeToken.get(DRMConfiguration::class.java))
            // This is the same generic parse, used when "integration" is absent. Unlike
            // SsaiDescriptionDeserializer, a missing key raises no error here.
            Primitives.wrap(DRMConfiguration::class.java).cast(parsed)
        }
    }
}
