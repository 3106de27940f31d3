/*
 * Supplies a content protection integration that fills in a default license URL, authenticates
 * license requests with either a token header or base64-encoded JSON custom data, and unwraps
 * license responses that arrive as JSON. Each instance is bound to one key system and its default
 * URL, chosen by one of two factories, one per key system, which register installs under this
 * integration's id. WIDEVINE responses are always unwrapped, and PLAYREADY ones only when they do
 * not begin with an XML declaration.
 */
package com.valsafen.android.internal.contentprotection.vendor

import android.util.Base64
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.LicenseResponseCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.DRMTodayConfiguration
import org.json.JSONObject

class DRMTodayIntegration(
    private val drmConfiguration: DRMTodayConfiguration,
    private val keySystemId: KeySystemId,
    private val defaultLicenseUrl: String
) : ContentProtectionIntegration() {

    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        // An empty URL falls back to the default for this instance's key system, and a non-empty
        // one is left as it is.
        if (request.url.isEmpty()) {
            request.url = defaultLicenseUrl
        }
        // A token takes precedence: when it is set, the custom data header is not written at all.
        if (drmConfiguration.token != null) {
            request.headers["x-dt-auth-token"] = drmConfiguration.token
        } else {
            val data = mapOf(
                "userId" to drmConfiguration.userId,
                "sessionId" to drmConfiguration.sessionId,
                "merchant" to drmConfiguration.merchant
            )
            val json = JSONObject(data).toString()
            // NO_WRAP keeps the encoded value free of line breaks, so it fits on a single header
            // line.
            val encoded = Base64.encodeToString(json.encodeToByteArray(), Base64.NO_WRAP)
            request.headers["dt-custom-data"] = encoded
        }
        super.onLicenseRequest(request, callback)
    }

    override fun onLicenseResponse(response: Response, callback: LicenseResponseCallback) {
        // A null body throws IllegalStateException. The base class handler is not called here; the
        // body, unwrapped or not, goes straight back through the callback.
        var body = checkNotNull(response.body)
        when (keySystemId) {
            KeySystemId.PLAYREADY -> {
                // For example, a body starting with the bytes of "<?xml" passes through unchanged,
                // while a JSON body with a license field is replaced by that field's
                // base64-decoded bytes.
                if (!body.isXml()) {
                    body = body.unwrapJson()
                }
            }
            KeySystemId.WIDEVINE -> {
                body = body.unwrapJson()
            }
            else -> {
                // No-op
            }
        }
        callback.respond(body)
    }

    object DRMTodayPlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            return when (configuration) {
                is DRMTodayConfiguration -> {
                    DRMTodayIntegration(configuration, KeySystemId.PLAYREADY, defaultPlayReadyLicenseUrl)
                }
                else -> {
                    throw IllegalArgumentException("Invalid DRM configuration, expected a ${DRMTodayConfiguration::class.simpleName}")
                }
            }
        }
    }

    object DRMTodayWidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            return when (configuration) {
                is DRMTodayConfiguration -> {
                    DRMTodayIntegration(configuration, KeySystemId.WIDEVINE, defaultWidevineLicenseUrl)
                }
                else -> {
                    throw IllegalArgumentException("Invalid DRM configuration, expected a ${DRMTodayConfiguration::class.simpleName}")
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            DRMIntegrationId.DRMTODAY.apply {
                global.registerContentProtectionIntegration(integrationId, KeySystemId.PLAYREADY, DRMTodayPlayReadyFactory)
                global.registerContentProtectionIntegration(integrationId, KeySystemId.WIDEVINE, DRMTodayWidevineFactory)
            }
        }
    }
}

private const val defaultPlayReadyLicenseUrl = "https://lic.drmtoday.com/license-proxy-headerauth/drmtoday/RightsManager.asmx"
private const val defaultWidevineLicenseUrl = "https://lic.drmtoday.com/license-proxy-widevine/cenc/"

private fun ByteArray.isXml(): Boolean {
    // Only the first five bytes are compared, and a body shorter than five bytes never counts as
    // XML, so for PLAYREADY it goes on to JSON parsing.
    return this.size >= 5 && this.sliceArray(0 until 5).contentEquals("<?xml".encodeToByteArray())
}

// The license is delivered base64-encoded in the "license" field of a JSON body.
private fun ByteArray.unwrapJson(): ByteArray {
    // org.json throws JSONException when the body is not a JSON object or has no "license" field.
    return Base64.decode(JSONObject(this.decodeToString()).getString("license"), Base64.DEFAULT)
}
