package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * DRMtoday: either [token], or [userId], [sessionId] and [merchant] sent as custom data.
 */
class DRMTodayConfiguration @JvmOverloads constructor(
    val token: String? = null,
    val userId: String? = null,
    val sessionId: String? = null,
    val merchant: String? = null,
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
    integrationParameters: Map<String, Any?> = emptyMap()
) : DRMConfiguration(DRMIntegrationId.DRMTODAY, null, integrationParameters, widevine, playready)
