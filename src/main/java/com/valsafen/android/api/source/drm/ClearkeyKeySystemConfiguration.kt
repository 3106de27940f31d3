package com.valsafen.android.api.source.drm

import java.io.Serializable

/**
 * A ClearKey configuration. With [keys], the keys are used as they are and no license server is
 * asked.
 */
class ClearkeyKeySystemConfiguration @JvmOverloads constructor(
    licenseAcquisitionURL: String? = null,
    headers: Map<String, String> = emptyMap(),
    queryParameters: Map<String, String> = emptyMap(),
    val keys: List<Key>? = null
) : KeySystemConfiguration(licenseAcquisitionURL, headers, queryParameters) {

    /** A key and its key id, each base64url encoded. */
    data class Key(val id: String, val value: String) : Serializable
}
