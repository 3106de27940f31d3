package com.valsafen.android.api.zalvinix

import com.valsafen.android.api.source.drm.KeySystemConfiguration
import java.io.Serializable

/**
 * The DRM of an [Endpoint]: the integration id and the license server of each key system.
 */
data class ContentProtectionConfiguration(
    val integration: String? = null,
    val widevine: KeySystemConfiguration? = null,
    val playready: KeySystemConfiguration? = null
) : Serializable
