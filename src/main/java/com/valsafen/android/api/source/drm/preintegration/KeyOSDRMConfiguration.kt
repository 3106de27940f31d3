package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId

/**
 * KeyOS DRM: [customdata] is sent as the customdata header of license requests, and
 * integrationParameters["x-keyos-authorization"] as the x-keyos-authorization header.
 */
class KeyOSDRMConfiguration @JvmOverloads constructor(
    val customdata: String? = null,
    widevine: KeyOSKeySystemConfiguration? = null,
    playready: KeyOSKeySystemConfiguration? = null,
    integrationParameters: Map<String, Any?> = emptyMap()
) : DRMConfiguration(DRMIntegrationId.KEYOS, null, integrationParameters, widevine, playready) {
    override val widevine: KeyOSKeySystemConfiguration?
        get() = super.widevine as KeyOSKeySystemConfiguration?

    override val playready: KeyOSKeySystemConfiguration?
        get() = super.playready as KeyOSKeySystemConfiguration?
}
