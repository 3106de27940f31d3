/*
 * Builds a KeyOSDRMConfiguration by hand from a JSON object. "customdata" is read as a string. The
 * "playready" and "widevine" objects are each deserialized through the context as
 * KeyOSKeySystemConfiguration when present.
 */
package com.valsafen.android.internal.util.gson

import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSKeySystemConfiguration
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class KeyOSDRMConfigurationDeserializer : JsonDeserializer<KeyOSDRMConfiguration> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): KeyOSDRMConfiguration {
        // parse json object
        val jsonObject = json.asJsonObject

        // optional custom data
        val customData = jsonObject.get("customdata")?.asString

        // optional keysystem specific object for playready
        var playReadyConfig: KeyOSKeySystemConfiguration? = null
        // get returns null for an absent key, so the let body is skipped and the config stays
        // null. An explicit JSON null is a JsonNull and is still passed to the context.
        jsonObject.get("playready")?.let {
            playReadyConfig = context.deserialize<KeyOSKeySystemConfiguration>(it, KeyOSKeySystemConfiguration::class.java)
        }

        // optional keysystem specific object for widevine
        var widevineConfig: KeyOSKeySystemConfiguration? = null
        jsonObject.get("widevine")?.let {
            widevineConfig = context.deserialize<KeyOSKeySystemConfiguration>(it, KeyOSKeySystemConfiguration::class.java)
        }

        // The constructor takes custom data, then Widevine, then PlayReady. This is not the order
        // in which the values were read above.
        return KeyOSDRMConfiguration(customData, widevineConfig, playReadyConfig)
    }
}
