package com.valsafen.android.internal.util.gson

import androidx.media3.common.S_2
import com.valsafen.android.internal.util.ReadOnlyMap
import p3.q_2
import p3.r_2
import p3.s_2
import p3.y_2
import p3.z_2
import s3.D_2
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Type

internal class ReadOnlyMapTypeAdapter : z_2<ReadOnlyMap<*,*>>, r_2<ReadOnlyMap<*,*>> {

    override fun deserialize(
        json: s_2,
        typeOfT: Type,
        context: q_2
    ): ReadOnlyMap<*, *>? {
        // The JSON is parsed as a plain HashMap first, then wrapped.
        val map: HashMap<*, *> = (context as S_2).I(json, HashMap::class.java)
        try {
            // typeOfT must be a raw Class with a declared constructor taking a Map; otherwise the
            // cast throws ClassCastException, which is not caught.
            val constructor: Constructor<*> = (typeOfT as Class<*>).getDeclaredConstructor(Map::class.java)
            // Lets a non-public constructor be used.
            constructor.isAccessible = true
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
        // Every caught reflection failure ends here, so the result is null.
        return null
    }

    override fun serialize(
        src: ReadOnlyMap<*, *>?,
        typeOfSrc: Type,
        context: y_2
    ): s_2? {
        // A null source or null data serializes to null.
        if (src?.data == null) {
            return null
        }
        return ((context as S_2).s as D_2).c.j(
            (src as ReadOnlyMap<Any, Any>).data)
    }
}
