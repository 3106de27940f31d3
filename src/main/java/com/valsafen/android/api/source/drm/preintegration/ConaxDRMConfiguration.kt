package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * Conax DRM: [token] authorizes the license requests.
 */
class ConaxDRMConfiguration @JvmOverloads constructor(
    val token: String? = null,
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
    integrationParameters: Map<String, Any?> = emptyMap()
) : DRMConfiguration(DRMIntegrationId.CONAX, null, integrationParameters, widevine, playready)
