package com.valsafen.android.api.source.drm.preintegration

import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.api.source.drm.LicenseType

/**
 * A KeyOS key system: [customdata] here wins over the configuration's own.
 */
class KeyOSKeySystemConfiguration @JvmOverloads constructor(
    val customdata: String? = null,
    licenseAcquisitionURL: String? = null,
    headers: Map<String, String> = emptyMap(),
    queryParameters: Map<String, String> = emptyMap(),
    forceSoftwareDecrypt: Boolean = false,
    licenseType: LicenseType? = null
) : KeySystemConfiguration(licenseAcquisitionURL, headers, queryParameters, forceSoftwareDecrypt, licenseType)
