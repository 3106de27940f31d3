/*
 * Converts a content-protection Request to and from a JSON object with "url", "method", "headers"
 * and "body". The method is written with toString and read back with valueOf after uppercasing.
 * Headers form a flat object of string values, and the body bytes travel as Base64 text.
 * Deserializing needs all four keys present.
 */
package com.valsafen.android.internal.util.gson

import android.util.Base64
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.RequestMethod
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class RequestTypeAdapter : JsonSerializer<Request>, JsonDeserializer<Request> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Request {
        val jsonObject = json.asJsonObject
        val request = Request(jsonObject.get("url").asString)
        // Uppercasing lets a lowercase method name match an uppercase constant. A name with no
        // matching constant throws IllegalArgumentException.
        request.method = RequestMethod.valueOf(jsonObject.get("method").asString.uppercase())
        // Each header value must be a JSON primitive, because asString throws on nested objects or
        // arrays.
        request.headers = jsonObject.get("headers").asJsonObject.asMap().entries.associateBy({ it.key }, { it.value.asString})
        request.body = Base64.decode(jsonObject.get("body").asString, Base64.DEFAULT)

        return request
    }

    override fun serialize(request: Request, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val jsonObject = JsonObject()
        jsonObject.addProperty("url", request.url)
        jsonObject.addProperty("method", request.method.toString())

        val headersJsonObject = JsonObject()
        for ((key, value) in request.headers) {
            headersJsonObject.addProperty(key, value)
        }
        // The headers go in as a nested object of string values.
        jsonObject.asMap().put("headers", headersJsonObject)

        // Base64.DEFAULT breaks long output into lines, and decoding with DEFAULT accepts those
        // breaks, so the body round-trips.
        jsonObject.addProperty("body", Base64.encodeToString(request.body, Base64.DEFAULT))

        return jsonObject
    }
}
