package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * Azure Media Services DRM: [token] is the bearer token of license requests, [certificateURL] the Widevine certificate's URL.
 */
class AzureDRMConfiguration @JvmOverloads constructor(
    val token: String = "",
    val certificateURL: String = "",
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
    integrationParameters: Map<String, Any?> = emptyMap()
) : DRMConfiguration(DRMIntegrationId.AZURE, null, integrationParameters, widevine, playready)
