/*
 * Supplies a content protection integration that can redirect certificate requests to a configured
 * URL and sends the configured token as a bearer Authorization header on license requests. Both
 * hooks edit the request in place and then pass it to the base class handler. The nested factory
 * accepts only its own configuration type and throws for any other, and register installs it for
 * both the PLAYREADY and WIDEVINE key systems under this integration's own id.
 */
package com.valsafen.android.internal.contentprotection.vendor

import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.CertificateRequestCallback
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.AzureDRMConfiguration

class AzureIntegration(
    private val drmConfiguration: AzureDRMConfiguration,
) : ContentProtectionIntegration() {
    override fun onCertificateRequest(request: Request, callback: CertificateRequestCallback) {
        val certificateURL = drmConfiguration.certificateURL
        // An empty certificate URL means no override, so the request keeps the URL it arrived
        // with.
        if (certificateURL.isNotEmpty()) {
            request.url = certificateURL
        }
        super.onCertificateRequest(request, callback)
    }

    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        val token = drmConfiguration.token
        // This assignment always replaces any Authorization header already on the request; a token
        // of "abc" yields the value "Bearer abc".
        request.headers["Authorization"] = "Bearer $token"
        super.onLicenseRequest(request, callback)
    }

    object AzureIntegrationFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            return when (configuration) {
                is AzureDRMConfiguration -> {
                    AzureIntegration(configuration)
                }
                else -> {
                    throw IllegalArgumentException("Invalid DRM configuration, expected a ${AzureDRMConfiguration::class.simpleName}")
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            DRMIntegrationId.AZURE.apply {
                global.registerContentProtectionIntegration(integrationId, KeySystemId.PLAYREADY, AzureIntegrationFactory)
                global.registerContentProtectionIntegration(integrationId, KeySystemId.WIDEVINE, AzureIntegrationFactory)
            }
        }
    }
}
