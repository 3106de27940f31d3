package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * Axinom DRM: [token] is sent as the license request's X-AxDRM-Message header.
 */
class AxinomDRMConfiguration @JvmOverloads constructor(
    val token: String = "",
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
    integrationParameters: Map<String, Any?> = emptyMap()
) : DRMConfiguration(DRMIntegrationId.AXINOM, null, integrationParameters, widevine, playready)
