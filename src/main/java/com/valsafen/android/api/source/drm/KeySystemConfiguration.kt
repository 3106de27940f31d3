package com.valsafen.android.api.source.drm

import com.valsafen.android.api.source.fieldValues
import com.valsafen.android.api.source.fieldsEqual
import java.io.Serializable

/**
 * The license server of one key system.
 *
 * @property headers added to each license request, over the defaults.
 * @property queryParameters appended to the license URL.
 * @property forceSoftwareDecrypt asks for the L3 (software) security level.
 */
open class KeySystemConfiguration @JvmOverloads constructor(
    val licenseAcquisitionURL: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val queryParameters: Map<String, String> = emptyMap(),
    val forceSoftwareDecrypt: Boolean = false,
    val licenseType: LicenseType? = null
) : Serializable {
    override fun equals(other: Any?) = fieldsEqual(this, other)

    override fun hashCode() = fieldValues(this).hashCode()
}
