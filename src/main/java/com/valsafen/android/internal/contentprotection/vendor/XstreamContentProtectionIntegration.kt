/*
 * Connects a ticket-based DRM service to the player's content protection hooks for PlayReady and
 * Widevine. On every license request it first POSTs a JSON ticket request to the configured ticket
 * acquisition URL. It then adds the returned ticket to the license request: as a header for
 * PlayReady, or inside a JSON body with the base64 challenge for Widevine. It also fills in the
 * returned license server URL when the request has none. Widevine license replies arrive as JSON
 * and are unwrapped from base64 before being passed on.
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
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.api.source.drm.LicenseType
import com.valsafen.android.api.source.drm.preintegration.XstreamConfiguration
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClientFactory

import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class XstreamContentProtectionIntegration(
    private val drmConfiguration: XstreamConfiguration,
    private val keySystemConfiguration: KeySystemConfiguration?,
    private val keySystemId: KeySystemId,
) : ContentProtectionIntegration() {
    /**
     * Rejects any configuration that is not an XstreamConfiguration with IllegalArgumentException.
     * It passes the playready key system settings, which may be null, and the key system id that
     * selects PlayReady handling in every later step.
     */
    object PlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is XstreamConfiguration)
                throw IllegalArgumentException("Invalid DRM configuration, expected a ${XstreamConfiguration::class.simpleName}")
            return XstreamContentProtectionIntegration(
                drmConfiguration = configuration,
                keySystemConfiguration = configuration.playready,
                keySystemId = KeySystemId.PLAYREADY
            )
        }
    }

    /**
     * Same check as the PlayReady factory, but it takes the widevine settings and Widevine id.
     */
    object WidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is XstreamConfiguration)
                throw IllegalArgumentException("Invalid DRM configuration, expected a ${XstreamConfiguration::class.simpleName}")
            return XstreamContentProtectionIntegration(
                drmConfiguration = configuration,
                keySystemConfiguration = configuration.widevine,
                keySystemId = KeySystemId.WIDEVINE
            )
        }
    }

    /**
     * Both fields are read with getString, so a reply missing either key throws JSONException
     * rather than producing an empty value.
     */
    data class XstreamTicketResponse(
        val ticket: String,
        val licenseServerUrl: String,
    )

    /**
     * The ticket is fetched before the URL check, so a network round trip happens even when the
     * request already carries a URL.
     */
    private suspend fun processLicenseRequest(request: Request): Request {
        val ticketResponse = requestTicket()
        /**
         * A URL already set on the request takes precedence over the one returned with the ticket.
         */
        if (request.url.isEmpty()) {
            request.url = ticketResponse.licenseServerUrl
        }
        when (keySystemId) {
            KeySystemId.PLAYREADY -> {
                request.headers["Content-Type"] = "text/xml"
                request.headers["Ticket"] = ticketResponse.ticket
            }

            KeySystemId.WIDEVINE -> {
                // A null body throws IllegalStateException here, which onLicenseRequest reports
                // through callback.error. NO_WRAP keeps the base64 on one line, so a 3-byte
                // challenge becomes exactly 4 characters in the JSON string.
                val payload = Base64.encodeToString(checkNotNull(request.body), Base64.NO_WRAP)
                val body = JSONObject(
                    mapOf(
                        "payload" to payload,
                        "ticket" to ticketResponse.ticket
                    )
                )
                request.headers["Content-Type"] = "application/json"
                request.body = body.toString().encodeToByteArray()
            }

            else ->
                return request
        }
        return request
    }

    // Fetches a ticket and the license server URL from the ticket acquisition endpoint.
    private suspend fun requestTicket(): XstreamTicketResponse {
        val headers = mutableMapOf(
            "Cache-Control" to "no-cache",
            "Content-Type" to "application/json"
        )
        // The session header is added only when sessionId is non-null.
        drmConfiguration.sessionId?.let { headers["XSSESSION"] = it }
        // The when covers all four key systems, but only PlayReady and Widevine factories are
        // registered below.
        val drmType = when (keySystemId) {
            KeySystemId.PLAYREADY -> "playready"
            KeySystemId.WIDEVINE -> "widevine_modular"
            KeySystemId.FAIRPLAY -> "fairplay"
            KeySystemId.CLEAR_KEY -> "clearkey"
        }
        // licenseType is "persistent" only when settings exist and say PERSISTENT. Null settings
        // give "non-persistent".
        val body = JSONObject(
            mapOf(
                "drmType" to drmType,
                "licenseType" to if (keySystemConfiguration?.licenseType == LicenseType.PERSISTENT) "persistent" else "non-persistent",
                "streamId" to drmConfiguration.streamId
            )
        )
        val connection = UrlConnectionClientFactory(
            requestMethod = "POST",
            url = URL(drmConfiguration.ticketAcquisitionUrl),
            headers = headers,
            body = body.toString().encodeToByteArray(),
            type = RequestType.CONTENT_PROTECTION,
        ).open()
        // decodeToString reads the reply as UTF-8 before it is parsed as a JSON object.
        val responseData = connection.getBody().decodeToString()
        val ticketJson = JSONObject(responseData)
        return XstreamTicketResponse(
            ticket = ticketJson.getString("ticket"),
            licenseServerUrl = ticketJson.getString("licenseServerUrl")
        )
    }

    /**
     * onLicenseRequest launches on this IO-dispatcher scope, so the ticket call runs off the
     * caller's thread and the method returns at once.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        scope.launch {
            try {
                // Any Exception from the ticket fetch, JSON parsing or body handling goes to
                // callback.error. The callback receives either request or error for each launch.
                callback.request(processLicenseRequest(request))
            } catch (e: Exception) {
                callback.error(e)
            }
        }
    }

    override fun onLicenseResponse(response: Response, callback: LicenseResponseCallback) {
        // Only Widevine replies are unwrapped; other key systems go to the superclass handling
        // unchanged.
        when (keySystemId) {
            KeySystemId.WIDEVINE -> {
                // The reply must be a JSON object whose "license" string holds base64. DEFAULT
                // decoding tolerates line breaks in it.
                val jsonResponse = JSONObject(checkNotNull(response.body).decodeToString())
                val licenseBase64 = jsonResponse.getString("license")
                callback.respond(Base64.decode(licenseBase64, Base64.DEFAULT))
            }

            else ->
                super.onLicenseResponse(response, callback)
        }
    }

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            // Both factories share one integration id; the key system argument decides which
            // factory builds the integration.
            global.registerContentProtectionIntegration(DRMIntegrationId.XSTREAM.integrationId, KeySystemId.PLAYREADY, PlayReadyFactory)
            global.registerContentProtectionIntegration(DRMIntegrationId.XSTREAM.integrationId, KeySystemId.WIDEVINE, WidevineFactory)
        }
    }
}
