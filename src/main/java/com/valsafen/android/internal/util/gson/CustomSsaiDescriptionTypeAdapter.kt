/*
 * Connects Gson and CustomSsaiDescriptionRegistry for custom SSAI descriptions. Deserializing
 * reads the "integration" string, then gives it to the registry together with the whole object
 * written back out as JSON text. Serializing asks the registry for JSON text and parses it back
 * into a tree. In both directions a missing registry entry is logged as a warning rather than
 * thrown, and the result is null or JsonNull.
 */
package com.valsafen.android.internal.util.gson

import android.util.Log
import com.valsafen.android.api.source.ssai.CustomSsaiDescription
import com.valsafen.android.api.source.ssai.CustomSsaiDescriptionRegistry
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import java.io.IOException
import java.io.StringReader
import java.lang.reflect.Type

class CustomSsaiDescriptionTypeAdapter : JsonDeserializer<CustomSsaiDescription>, JsonSerializer<CustomSsaiDescription> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CustomSsaiDescription? {
        // asJsonObject throws IllegalStateException when the element is an array or a primitive
        // rather than an object.
        val jsonObject = json.asJsonObject

        // A missing "integration" key throws JsonParseException instead of parsing further.
        if (!jsonObject.asMap().containsKey("integration")) {
            throw JsonParseException("Integration does not exist")
        }

        // asString throws when "integration" holds null, an object or an array. A number value is
        // returned as its text.
        val customIntegration = jsonObject.get("integration").asString

        // The registry receives the full object text, including the "integration" key, so the
        // registered parser sees every field that was read here.
        val ssaiDescription = CustomSsaiDescriptionRegistry.deserialize(customIntegration, jsonObject.toString())

        if (ssaiDescription == null) {
            Log.w("CustomSsaiDescription", "No serializer registered for custom SSAI integration \"$customIntegration\"")
        }

        // A null return makes Gson store null for this value instead of failing the whole parse.
        return ssaiDescription
    }

    override fun serialize(
        ssaiDescription: CustomSsaiDescription,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // customData is the registry's JSON text for this description. A null value takes the
        // JsonNull branch below.
        val customData = CustomSsaiDescriptionRegistry.serialize(ssaiDescription)

        return if (customData == null) {
            Log.w("CustomSsaiDescription", "No serializer registered for custom SSAI integration \"${ssaiDescription.customIntegration}\"")
            // With no registered serializer, JsonNull.INSTANCE is written instead of failing.
            JsonNull.INSTANCE
        } else {
            // Reading through a JsonReader lets the code check afterwards that nothing follows the
            // first value. For example, "{}{}" parses the first object, then peek sees a second
            // BEGIN_OBJECT, and the code throws.
            val jsonReader = JsonReader(StringReader(customData))
            try {
                val json: JsonElement = JsonParser.parseReader(jsonReader)
                // A JsonNull result is returned without the trailing-data check.
                if (json is JsonNull || jsonReader.peek() == JsonToken.END_DOCUMENT) {
                    json
                } else {
                    throw JsonSyntaxException("Did not consume the entire document.")
                }
            } catch (e: MalformedJsonException) {
                // Parse, I/O and number failures are all rethrown wrapped in JsonSyntaxException, keeping the
                // cause.
                throw JsonSyntaxException(e)
            } catch (e: IOException) {
                throw JsonSyntaxException(e)
            } catch (e: NumberFormatException) {
                throw JsonSyntaxException(e)
            }
        }
    }
}
