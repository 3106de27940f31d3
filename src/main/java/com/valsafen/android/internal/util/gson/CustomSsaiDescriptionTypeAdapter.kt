package com.valsafen.android.internal.util.gson

import android.util.Log
import com.valsafen.android.api.source.ssai.CustomSsaiDescription
import com.valsafen.android.api.source.ssai.CustomSsaiDescriptionRegistry
import p3.q_2
import p3.r_2
import p3.s_2
import p3.t_2
import p3.u_2
import p3.w_2
import p3.y_2
import p3.z_2
import java.io.IOException
import java.io.StringReader
import java.lang.reflect.Type

class CustomSsaiDescriptionTypeAdapter : r_2<CustomSsaiDescription>, z_2<CustomSsaiDescription> {

    override fun deserialize(
        json: s_2,
        typeOfT: Type,
        context: q_2
    ): CustomSsaiDescription? {
        val jsonObject = json.f()

        // A missing "integration" key throws w_2 instead of parsing further.
        if (!jsonObject.r.containsKey("integration")) {
            throw w_2("Integration does not exist")
        }

        val customIntegration = jsonObject.l("integration").g()

        // The registry gets the whole object as text, including the "integration" field.
        val ssaiDescription = CustomSsaiDescriptionRegistry.deserialize(customIntegration, jsonObject.toString())

        if (ssaiDescription == null) {
            Log.w("CustomSsaiDescription", "No serializer registered for custom SSAI integration \"$customIntegration\"")
        }

        // May be null when no serializer is registered; only a warning is logged.
        return ssaiDescription
    }

    override fun serialize(
        ssaiDescription: CustomSsaiDescription,
        typeOfSrc: Type,
        context: y_2
    ): s_2 {
        val customData = CustomSsaiDescriptionRegistry.serialize(ssaiDescription)

        return if (customData == null) {
            Log.w("CustomSsaiDescription", "No serializer registered for custom SSAI integration \"${ssaiDescription.customIntegration}\"")
            // With no registered serializer, u_2.r is written instead of failing.
            u_2.r
        } else {
            val jsonReader = x3.a_2(StringReader(customData))
            try {
                val json: s_2 = V1.u_2.M(jsonReader)
                // 10: end of document
                if (!(json !is u_2) || jsonReader.C() == 10) {
                    json
                } else {
                    throw t_2("Did not consume the entire document.")
                }
            } catch (e: x3.c_2) {
                // Parse, I/O and number failures are all rethrown wrapped in t_2, keeping the
                // cause.
                throw t_2(e)
            } catch (e: IOException) {
                throw t_2(e)
            } catch (e: NumberFormatException) {
                throw t_2(e)
            }
        }
    }
}
