package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * Vualto VUDRM: [token] is sent with each license request; integrationParameters["keyId"] is the key id.
 */
class VudrmDRMConfiguration @JvmOverloads constructor(
    val token: String = "",
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
    integrationParameters: Map<String, Any?> = emptyMap()
) : DRMConfiguration(DRMIntegrationId.VUDRM, null, integrationParameters, widevine, playready)
