package com.valsafen.android.internal.util.gson

import androidx.media3.common.S_2
import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.ssai.StreamType
import com.valsafen.android.api.source.ssai.dai.GoogleDaiLiveConfiguration
import com.valsafen.android.api.source.ssai.dai.GoogleDaiVodConfiguration
import p3.q_2
import p3.r_2
import p3.s_2
import p3.w_2
import java.lang.reflect.Type

class GoogleDaiConfigurationDeserializer : r_2<GoogleDaiConfiguration> {

    override fun deserialize(
        json: s_2,
        typeOfT: Type,
        context: q_2
    ): GoogleDaiConfiguration {
        // "availabilityType" is required; a missing key and an unrecognised value both throw w_2.
        return if (json.f().r.containsKey("availabilityType")) {
            val availabilityTypeName = json.f().l("availabilityType").g()
            val availabilityType = StreamType.from(availabilityTypeName)
            // Only VOD and LIVE map to a concrete class.
            when (availabilityType) {
                StreamType.VOD -> (context as S_2).I(json, GoogleDaiVodConfiguration::class.java)
                StreamType.LIVE -> (context as S_2).I(json, GoogleDaiLiveConfiguration::class.java)
                else -> throw w_2("StreamType does not exist")
            }
        } else {
            throw w_2("AvailabilityType does not exist")
        }
    }
}
