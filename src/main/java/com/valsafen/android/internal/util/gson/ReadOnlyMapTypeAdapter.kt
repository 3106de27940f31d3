/*
 * Serializes a ReadOnlyMap as its underlying data and rebuilds one by reflection when reading.
 * Deserializing first reads the JSON into a HashMap through the context. It then calls the
 * requested class's constructor that takes a Map, even if that constructor is private. Reflection
 * failures print a stack trace and produce null.
 */
package com.valsafen.android.internal.util.gson

import com.valsafen.android.internal.util.ReadOnlyMap
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Type

internal class ReadOnlyMapTypeAdapter : JsonSerializer<ReadOnlyMap<*,*>>, JsonDeserializer<ReadOnlyMap<*,*>> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ReadOnlyMap<*, *>? {
        val map: HashMap<*, *> = context.deserialize(json, HashMap::class.java)
        try {
            // The requested type is treated as a class, and the constructor declared on that exact
            // class with a single Map parameter is looked up.
            val constructor: Constructor<*> = (typeOfT as Class<*>).getDeclaredConstructor(Map::class.java)
            constructor.isAccessible = true
            // An exception thrown inside the constructor arrives as InvocationTargetException and
            // also leads to null.
            return constructor.newInstance(map) as ReadOnlyMap<*, *>
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        return null
    }

    override fun serialize(
        src: ReadOnlyMap<*, *>?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        // A null source, or a map whose data is null, returns null, which Gson treats as JSON
        // null.
        if (src?.data == null) {
            return null
        }
        return context.serialize(
            src.data)
    }
}
