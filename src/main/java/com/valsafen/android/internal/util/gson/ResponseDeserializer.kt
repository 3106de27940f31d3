/*
 * Rebuilds a content-protection Response as a DefaultResponse from a JSON object. The nested
 * "request" goes back through the context as a Request, so a registered Request adapter such as
 * RequestTypeAdapter decodes it. Headers and the Base64 body are decoded the same way that adapter
 * does, and url, status and statusText are read directly.
 */
package com.valsafen.android.internal.util.gson

import android.util.Base64
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.internal.contentprotection.DefaultResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class ResponseDeserializer : JsonDeserializer<Response> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Response {
        val jsonObject = json.asJsonObject
        
        val request: Request = context.deserialize(jsonObject.get("request"), Request::class.java)

        val headers = jsonObject.get("headers").asJsonObject.asMap().entries.associateBy({ it.key }, { it.value.asString})

        val body = Base64.decode(jsonObject.get("body").asString, Base64.DEFAULT)

        // If any of these keys is missing, get returns null and the read throws, so no partial
        // response is built.
        return DefaultResponse(
            request,
            jsonObject.get("url").asString,
            jsonObject.get("status").asInt,
            jsonObject.get("statusText").asString,
            headers,
            body
        )
    }
}
