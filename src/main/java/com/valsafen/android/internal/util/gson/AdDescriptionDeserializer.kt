package com.valsafen.android.internal.util.gson

import com.valsafen.android.api.source.addescription.AdDescription
import p3.q_2
import p3.r_2
import p3.s_2
import java.lang.reflect.Type

internal class AdDescriptionDeserializer : r_2<AdDescription?> {

    override fun deserialize(
        json: s_2,
        typeOfT: Type,
        context: q_2
    ): AdDescription? {
        // Any input yields null; the JSON is never read.
        return null
    }
}
