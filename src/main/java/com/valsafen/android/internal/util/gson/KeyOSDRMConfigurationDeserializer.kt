package com.valsafen.android.internal.util.gson

import androidx.media3.common.S_2
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSKeySystemConfiguration
import p3.q_2
import p3.r_2
import p3.s_2
import java.lang.reflect.Type

class KeyOSDRMConfigurationDeserializer : r_2<KeyOSDRMConfiguration> {

    override fun deserialize(
        json: s_2,
        typeOfT: Type,
        context: q_2
    ): KeyOSDRMConfiguration {
        // parse json object
        val jsonObject = json.f()

        // optional custom data
        val customData = jsonObject.l("customdata")?.g()

        // optional keysystem specific object for playready
        var playReadyConfig: KeyOSKeySystemConfiguration? = null
        jsonObject.l("playready")?.let {
            playReadyConfig = (context as S_2).I(it, KeyOSKeySystemConfiguration::class.java)
        }

        // optional keysystem specific object for widevine
        var wideVineConfig: KeyOSKeySystemConfiguration? = null
        jsonObject.l("widevine")?.let {
            wideVineConfig = (context as S_2).I(it, KeyOSKeySystemConfiguration::class.java)
        }

        // The constructor takes widevine before playready, the reverse of the parse order.
        return KeyOSDRMConfiguration(customData, wideVineConfig, playReadyConfig)
    }
}
