/*
 * Gson deserializer for AdDescription that ignores the incoming JSON and returns null for every
 * input, so any field of that type ends up null.
 */
package com.valsafen.android.internal.util.gson

import com.valsafen.android.api.source.addescription.AdDescription
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

internal class AdDescriptionDeserializer : JsonDeserializer<AdDescription?> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): AdDescription? {
        return null
    }
}
