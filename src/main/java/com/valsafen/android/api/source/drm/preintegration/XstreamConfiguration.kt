package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration

/**
 * Xstream DRM: a ticket for [streamId] is fetched from [ticketAcquisitionUrl] before each license request.
 */
class XstreamConfiguration @JvmOverloads constructor(
    val streamId: String = "",
    val ticketAcquisitionUrl: String = "",
    val sessionId: String? = null,
    widevine: KeySystemConfiguration? = null,
    playready: KeySystemConfiguration? = null,
    integrationParameters: Map<String, Any?> = emptyMap()
) : DRMConfiguration(DRMIntegrationId.XSTREAM, null, integrationParameters, widevine, playready)
