/*
 * Adds Titanium request headers to both certificate and license requests. register creates one
 * factory per key system, and each factory keeps the Android Context given at registration. The
 * factory checks the configuration type, picks a TitaniumCdmDescription and builds a
 * TitaniumIntegration. Each request hook asks TitaniumHeaders for a header map built from the
 * context, the configuration and the CDM description. It merges that map into the request and
 * passes the request to the base class, leaving the URL and body unchanged.
 */
package com.valsafen.android.internal.contentprotection.vendor

import android.content.Context
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.CertificateRequestCallback
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.TitaniumDRMConfiguration
import com.valsafen.android.internal.contentprotection.vendor.titanium.TitaniumCdmDescription
import com.valsafen.android.internal.contentprotection.vendor.titanium.TitaniumHeaders

/**
 * The three constructor values are fixed for the life of the integration, so every request it
 * handles gets headers built from the same inputs.
 */
internal class TitaniumIntegration(
    private val context: Context,
    private val configuration: TitaniumDRMConfiguration,
    private val cdmDescription: TitaniumCdmDescription,
) : ContentProtectionIntegration() {
    override fun onCertificateRequest(
        request: Request,
        callback: CertificateRequestCallback,
    ) {
        // putAll overwrites any header already on the request with the same name, so the Titanium
        // values replace earlier ones.
        request.headers.putAll(TitaniumHeaders.createTitaniumHeaders(context, configuration, cdmDescription))
        super.onCertificateRequest(request, callback)
    }

    override fun onLicenseRequest(
        request: Request,
        callback: LicenseRequestCallback,
    ) {
        // Headers are built again on each call rather than cached, the same as on the certificate
        // path.
        request.headers.putAll(TitaniumHeaders.createTitaniumHeaders(context, configuration, cdmDescription))
        super.onLicenseRequest(request, callback)
    }

    companion object {
        @JvmStatic
        fun register(
            global: ValsaFenGlobal,
            context: Context,
        ) {
            val id = DRMIntegrationId.TITANIUM.integrationId

            global.registerContentProtectionIntegration(
                id,
                KeySystemId.PLAYREADY,
                TitaniumPlayReadyFactory(context),
            )
            global.registerContentProtectionIntegration(
                id,
                KeySystemId.WIDEVINE,
                TitaniumWidevineFactory(context),
            )
        }
    }

    /**
     * These factories are classes rather than objects because each needs the Context passed in at
     * registration.
     */
    class TitaniumPlayReadyFactory(
        private val context: Context,
    ) : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is TitaniumDRMConfiguration) {
                throw IllegalArgumentException(
                    "Invalid DRM configuration, expected a ${TitaniumDRMConfiguration::class.simpleName}",
                )
            }

            // Only a version equal to the string "3" selects PlayreadyV3; any other value, for
            // example "2" or "4", falls back to PlayreadyV2.
            val cdmDescription =
                if (configuration.version == "3") {
                    TitaniumCdmDescription.PlayreadyV3
                } else {
                    TitaniumCdmDescription.PlayreadyV2
                }

            return TitaniumIntegration(
                context = context,
                configuration = configuration,
                cdmDescription = cdmDescription,
            )
        }
    }

    class TitaniumWidevineFactory(
        private val context: Context,
    ) : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is TitaniumDRMConfiguration) {
                throw IllegalArgumentException(
                    "Invalid DRM configuration, expected a ${TitaniumDRMConfiguration::class.simpleName}",
                )
            }

            // Widevine has a single CDM description, so the configured version is not read here.
            return TitaniumIntegration(
                context = context,
                configuration = configuration,
                cdmDescription = TitaniumCdmDescription.Widevine,
            )
        }
    }
}
