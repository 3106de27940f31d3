/*
 * Supplies a content protection integration that puts the configured token into a message header
 * on license requests before handing them to the base class handler. The nested factory turns a
 * configuration of the matching type into an integration and rejects every other type. register
 * installs that single factory for both the PLAYREADY and WIDEVINE key systems under this
 * integration's own id from DRMIntegrationId.
 */
package com.valsafen.android.internal.contentprotection.vendor

import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.AxinomDRMConfiguration

class AxinomIntegration(
    private val drmConfiguration: AxinomDRMConfiguration,
) : ContentProtectionIntegration() {
    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        val token = drmConfiguration.token
        // The token is added only when the header is absent, so a value already set on the request
        // is kept rather than replaced.
        if (!request.headers.containsKey("X-AxDRM-Message")) {
            request.headers["X-AxDRM-Message"] = token
        }
        super.onLicenseRequest(request, callback)
    }

    object AxinomIntegrationFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            // The factory interface hands over the general DRMConfiguration, so the runtime type
            // is matched here; any other subclass throws IllegalArgumentException.
            return when (configuration) {
                is AxinomDRMConfiguration -> {
                    AxinomIntegration(configuration)
                }
                else -> {
                    throw IllegalArgumentException("Invalid DRM configuration, expected a ${AxinomDRMConfiguration::class.simpleName}")
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            DRMIntegrationId.AXINOM.apply {
                global.registerContentProtectionIntegration(integrationId, KeySystemId.PLAYREADY, AxinomIntegrationFactory)
                global.registerContentProtectionIntegration(integrationId, KeySystemId.WIDEVINE, AxinomIntegrationFactory)
            }
        }
    }
}
