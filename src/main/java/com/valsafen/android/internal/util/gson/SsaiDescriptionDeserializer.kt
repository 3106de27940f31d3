package com.valsafen.android.internal.util.gson

import androidx.media3.common.S_2
import com.valsafen.android.api.source.ssai.CustomSsaiDescription
import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.ssai.SsaiDescription
import com.valsafen.android.api.source.ssai.SsaiIntegration
import p3.q_2
import p3.r_2
import p3.s_2
import p3.w_2
import java.lang.reflect.Type

class SsaiDescriptionDeserializer : r_2<SsaiDescription> {

    override fun deserialize(
        json: s_2,
        typeOfT: Type,
        context: q_2
    ): SsaiDescription {
        // "integration" is required; without it w_2 is thrown.
        if (!json.f().r.containsKey("integration")) {
            throw w_2("Integration does not exist")
        }
        val integrationName = json.f().l("integration").g()
        // Only GOOGLE_DAI gets its own type; every other value, including unrecognised names,
        // parses as CustomSsaiDescription.
        return when (SsaiIntegration.from(integrationName)) {
            SsaiIntegration.GOOGLE_DAI -> (context as S_2).I(json, GoogleDaiConfiguration::class.java)
            else -> (context as S_2).I(json, CustomSsaiDescription::class.java)
        }
    }
}
