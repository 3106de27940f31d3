/*
 * Adapts outgoing DRM license requests for the KeyOS integration id. register stores one factory
 * per key system, PlayReady and Widevine, with the global object. Each factory checks that it
 * received a KeyOSDRMConfiguration, then builds a KeyOSIntegration with that configuration, the
 * matching per-key-system section and a fixed default license URL. On each license request the
 * integration fills an empty URL, adds the customdata and authorization headers when they are
 * present, and then hands the changed request to the base class.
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
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSKeySystemConfiguration

/**
 * Holds no state beyond its constructor values, so one instance can serve repeated license
 * requests. keySystemConfiguration may be null, and then only the configuration-wide custom data
 * is used.
 */
internal class KeyOSIntegration(
    private val drmConfiguration: KeyOSDRMConfiguration,
    private val keySystemConfiguration: KeyOSKeySystemConfiguration?,
    private val defaultLicenseUrl: String,
) : ContentProtectionIntegration() {
    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        // Only an empty URL is replaced; any URL already set on the request is kept.
        if (request.url.isEmpty()) {
            request.url = defaultLicenseUrl
        }
        // Key-system specific custom data takes precedence over the global one
        (keySystemConfiguration?.customdata ?: drmConfiguration.customdata)?.let {
            request.headers["customdata"] = it
        }
        (drmConfiguration.integrationParameters["x-keyos-authorization"] as? String)?.let {
            request.headers["x-keyos-authorization"] = it
        }
        super.onLicenseRequest(request, callback)
    }

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            // Both key systems are registered under the same integration id, so the key system
            // decides which factory builds the integration.
            val id = DRMIntegrationId.KEYOS.integrationId

            global.registerContentProtectionIntegration(
                id, KeySystemId.PLAYREADY, KeyOSPlayReadyFactory
            )
            global.registerContentProtectionIntegration(
                id, KeySystemId.WIDEVINE, KeyOSWidevineFactory
            )
        }
    }

    object KeyOSPlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            // A configuration of any other type is rejected here, at build time, instead of
            // failing later inside the request hook.
            if (configuration !is KeyOSDRMConfiguration) {
                throw IllegalArgumentException(
                    "Invalid DRM configuration, expected a ${KeyOSDRMConfiguration::class.simpleName}"
                )
            }

            return KeyOSIntegration(
                drmConfiguration = configuration,
                keySystemConfiguration = configuration.playready,
                defaultLicenseUrl = "https://pr-keyos.licensekeyserver.com/core/rightsmanager.asmx",
            )
        }
    }

    object KeyOSWidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is KeyOSDRMConfiguration) {
                throw IllegalArgumentException(
                    "Invalid DRM configuration, expected a ${KeyOSDRMConfiguration::class.simpleName}"
                )
            }

            return KeyOSIntegration(
                drmConfiguration = configuration,
                keySystemConfiguration = configuration.widevine,
                defaultLicenseUrl = "https://wv-keyos.licensekeyserver.com/",
            )
        }
    }
}
