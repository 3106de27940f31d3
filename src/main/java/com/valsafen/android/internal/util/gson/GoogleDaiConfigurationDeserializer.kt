/*
 * Picks the concrete Google DAI configuration class from the object's "availabilityType" string
 * using StreamType.from. VOD goes to GoogleDaiVodConfiguration and LIVE to
 * GoogleDaiLiveConfiguration. Both are deserialized through the context, so any adapters
 * registered for them apply.
 */
package com.valsafen.android.internal.util.gson

import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.ssai.StreamType
import com.valsafen.android.api.source.ssai.dai.GoogleDaiLiveConfiguration
import com.valsafen.android.api.source.ssai.dai.GoogleDaiVodConfiguration
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class GoogleDaiConfigurationDeserializer : JsonDeserializer<GoogleDaiConfiguration> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): GoogleDaiConfiguration {
        // "availabilityType" is required; a missing key and an unrecognised value both throw JsonParseException.
        return if (json.asJsonObject.asMap().containsKey("availabilityType")) {
            // asString throws when the value is JSON null, an object or an array, before
            // StreamType is consulted.
            val availabilityTypeName = json.asJsonObject.get("availabilityType").asString
            val availabilityType = StreamType.from(availabilityTypeName)
            // Any StreamType other than VOD and LIVE, and a null result from from, both fall to
            // the else branch and are rejected.
            when (availabilityType) {
                StreamType.VOD -> context.deserialize<GoogleDaiVodConfiguration>(json, GoogleDaiVodConfiguration::class.java)
                StreamType.LIVE -> context.deserialize<GoogleDaiLiveConfiguration>(json, GoogleDaiLiveConfiguration::class.java)
                else -> throw JsonParseException("StreamType does not exist")
            }
        } else {
            throw JsonParseException("AvailabilityType does not exist")
        }
    }
}
