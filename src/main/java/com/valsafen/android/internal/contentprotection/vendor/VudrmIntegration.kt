/*
 * Turns each certificate and license request into a JSON body for the vudrm proxy. register stores
 * one factory per key system, and each factory checks for a VudrmDRMConfiguration and builds a
 * VudrmIntegration with a fixed default license URL. Both request hooks pass the request through
 * buildVudrmRequest, which fills an empty URL and sets a text/plain content type. It then replaces
 * the body with a JSON object holding the token, the original body as an array of numbers, and the
 * keyId parameter. Any exception from that step becomes a callback.error call; on success the
 * rewritten request goes to callback.request, not to the base class.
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
import com.valsafen.android.api.source.drm.preintegration.VudrmDRMConfiguration
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class VudrmIntegration(
    private val drmConfiguration: VudrmDRMConfiguration,
    private val defaultLicenseUrl: String,
) : ContentProtectionIntegration() {
    // Wraps the original request body in the JSON envelope expected by the vudrm proxy
    @OptIn(ExperimentalUnsignedTypes::class)
    fun buildVudrmRequest(request: Request): Request {
        // The null check comes first, so a missing body fails before the URL or headers are
        // touched, and both hooks report this IllegalStateException through callback.error.
        val body = request.body ?: throw IllegalStateException("The request body can not be null")
        if (request.url.isEmpty()) {
            request.url = defaultLicenseUrl
        }

        // The header and the default URL are set before the JSON step, so they stay changed on the
        // request even if that step throws.
        request.headers["Content-Type"] = "text/plain"
        val keyId = drmConfiguration.integrationParameters["keyId"]
        try {
            val drmToken = drmConfiguration.token
            // Bytes are made unsigned so that each one becomes a number from 0 to 255. For
            // example, body bytes 0x01 and 0xFF give drm_info [1,255], where the signed values
            // would give [1,-1].
            val unsignedRequest = body.toUByteArray()
            val encodedDrmInfo = JSONArray(unsignedRequest.map { it.toInt() })
            val jsonBody =
                JSONObject(
                    mapOf(
                        "token" to drmToken,
                        "drm_info" to encodedDrmInfo,
                        "kid" to keyId,
                    ),
                ).toString()

            // The JSON text is encoded as UTF-8 and replaces the original body entirely.
            request.body = jsonBody.encodeToByteArray()
        } catch (e: JSONException) {
            // A JSONException is passed on, so both callers report it through callback.error
            // instead of sending the raw body.
            e.printStackTrace()
            throw e
        }
        // The same Request instance that was passed in is returned, now changed in place.
        return request
    }

    override fun onCertificateRequest(
        request: Request,
        callback: CertificateRequestCallback,
    ) {
        try {
            // Catching Throwable means any failure while building the body, not only a JSON error,
            // ends in callback.error, and callback.request is then not called.
            callback.request(buildVudrmRequest(request))
        } catch (e: Throwable) {
            callback.error(e)
        }
    }

    override fun onLicenseRequest(
        request: Request,
        callback: LicenseRequestCallback,
    ) {
        try {
            // The license path works the same way as the certificate path, so both send the same
            // envelope shape.
            callback.request(buildVudrmRequest(request))
        } catch (e: Throwable) {
            callback.error(e)
        }
    }

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            val id = DRMIntegrationId.VUDRM.integrationId

            // PlayReady and Widevine share the VUDRM integration id and differ only in the default
            // URL their factory supplies.
            global.registerContentProtectionIntegration(
                id,
                KeySystemId.PLAYREADY,
                VudrmPlayReadyFactory,
            )
            global.registerContentProtectionIntegration(
                id,
                KeySystemId.WIDEVINE,
                VudrmWidevineFactory,
            )
        }
    }

    object VudrmPlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is VudrmDRMConfiguration) {
                throw IllegalArgumentException(
                    "Invalid DRM configuration, expected a ${VudrmDRMConfiguration::class.simpleName}",
                )
            }

            return VudrmIntegration(
                drmConfiguration = configuration,
                defaultLicenseUrl = "https://playready-license.drm.technology/rightsmanager.asmx",
            )
        }
    }

    object VudrmWidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is VudrmDRMConfiguration) {
                throw IllegalArgumentException(
                    "Invalid DRM configuration, expected a ${VudrmDRMConfiguration::class.simpleName}",
                )
            }

            return VudrmIntegration(
                drmConfiguration = configuration,
                defaultLicenseUrl = "https://widevine-proxy.drm.technology/proxy",
            )
        }
    }
}
