package com.valsafen.android.api.source.drm

import com.valsafen.android.api.source.fieldValues
import com.valsafen.android.api.source.fieldsEqual
import java.io.Serializable

/**
 * The DRM of a source: a license server per key system, and the vendor integration that adapts
 * the license exchange. With [DRMIntegrationId.CUSTOM], [customIntegrationId] names an integration
 * registered by the application. The vendor integrations have subclasses in the preintegration
 * package.
 *
 * @property integrationParameters extra values for the integration.
 */
open class DRMConfiguration @JvmOverloads constructor(
    val integration: DRMIntegrationId = DRMIntegrationId.CUSTOM,
    val customIntegrationId: String? = null,
    val integrationParameters: Map<String, Any?> = emptyMap(),
    open val widevine: KeySystemConfiguration? = null,
    open val playready: KeySystemConfiguration? = null,
    val clearkey: ClearkeyKeySystemConfiguration? = null
) : Serializable {
    override fun equals(other: Any?) = fieldsEqual(this, other)

    override fun hashCode() = fieldValues(this).hashCode()
}
