package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * Titanium DRM: the account and device values sent as headers of each request. [version] "3" selects PlayReady v3.
 */
class TitaniumDRMConfiguration @JvmOverloads constructor(
    val accountName: String? = null,
    val customerName: String? = null,
    val friendlyName: String? = null,
    val portalId: String? = null,
    val authToken: String? = null,
    val version: String? = null,
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
    integrationParameters: Map<String, Any?> = emptyMap()
) : DRMConfiguration(DRMIntegrationId.TITANIUM, null, integrationParameters, widevine, playready)
