package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * Irdeto DRM: each value that is set is added to the license URL as a query parameter.
 */
class IrdetoConfiguration @JvmOverloads constructor(
    val crmId: String? = null,
    val accountId: String? = null,
    val sessionId: String? = null,
    val contentId: String? = null,
    val ticket: String? = null,
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
    integrationParameters: Map<String, Any?> = emptyMap()
) : DRMConfiguration(DRMIntegrationId.IRDETO, null, integrationParameters, widevine, playready)
