package com.valsafen.android.internal.util.gson

import androidx.media3.common.S_2
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.AxinomDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.AzureDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.ConaxDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.DRMTodayConfiguration
import com.valsafen.android.api.source.drm.preintegration.IrdetoConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.TitaniumDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.VudrmDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.XstreamConfiguration
import p3.n_2
import p3.q_2
import p3.r_2
import p3.s_2
import p3.w_2
import s3.o_2
import java.lang.reflect.Type

/**
 * Picks the concrete configuration class from the "integration" value; anything else becomes a
 * plain DRMConfiguration.
 */
class DRMConfigurationDeserializer : r_2<DRMConfiguration> {
    /**
     * Kept separate so the generic fallback is parsed without the context used for the subclasses.
     */
    private val gson = n_2()

    override fun deserialize(
        json: s_2,
        typeOfT: Type,
        context: q_2
    ): DRMConfiguration {
        // Without an "integration" key the generic parse below is used.
        return if (json.f().r.containsKey("integration")) {
            val integrationName = json.f().l("integration").g()
            val integrationId = DRMIntegrationId.from(integrationName)
            // A null id throws w_2; a known id with no case here falls to the generic parse.
            return when (integrationId) {
                DRMIntegrationId.TITANIUM -> (context as S_2).I(json, TitaniumDRMConfiguration::class.java)
                DRMIntegrationId.VUDRM -> (context as S_2).I(json, VudrmDRMConfiguration::class.java)
                DRMIntegrationId.KEYOS -> (context as S_2).I(json, KeyOSDRMConfiguration::class.java)
                DRMIntegrationId.CONAX -> (context as S_2).I(json, ConaxDRMConfiguration::class.java)
                DRMIntegrationId.DRMTODAY -> (context as S_2).I(json, DRMTodayConfiguration::class.java)
                DRMIntegrationId.IRDETO -> (context as S_2).I(json, IrdetoConfiguration::class.java)
                DRMIntegrationId.XSTREAM -> (context as S_2).I(json, XstreamConfiguration::class.java)
                DRMIntegrationId.AXINOM -> (context as S_2).I(json, AxinomDRMConfiguration::class.java)
                DRMIntegrationId.AZURE -> (context as S_2).I(json, AzureDRMConfiguration::class.java)
                null -> throw w_2("DRM Integration does not exist")
                else -> {
                    // default to generic DRMConfiguration
                    val parsed = gson.c(o_2(json), w3.a_2<DRMConfiguration>(DRMConfiguration::class.java))
                    r3.d_2.m(DRMConfiguration::class.java).cast(parsed)
                }
            }
        } else {
            // default to generic DRMConfiguration
            val parsed = gson.c(o_2(json), w3.a_2<DRMConfiguration>(DRMConfiguration::class.java))
            r3.d_2.m(DRMConfiguration::class.java).cast(parsed)
        }
    }
}
