/*
 * Serves the DRM session's license and provisioning requests. Each call maps the key system UUID
 * to a key system and sends an HTTP POST through the network client, blocking the caller until the
 * request finishes. For a license request, a Clear Key configuration with inline keys is answered
 * locally as a JSON key set. Otherwise the URL, headers and query parameters are merged from the
 * configuration and the key request. An optional content protection integration, built once per
 * key system and kept in a map, may rewrite the request, answer it itself, or replace the response
 * body. Failures and non-2xx statuses surface as MediaDrmCallbackException carrying a DataSpec
 * rebuilt from the request.
 */
package com.valsafen.android.internal.drm

import android.net.Uri

import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.ExoMediaDrm.KeyRequest
import androidx.media3.exoplayer.drm.ExoMediaDrm.ProvisionRequest
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException

import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.RequestMethod
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.source.drm.ClearkeyKeySystemConfiguration
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId

import com.valsafen.android.internal.contentprotection.DefaultResponse
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationInitProvider
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.media3.DataSpecMetadata

import java.io.IOException
import java.net.URL
import java.util.UUID

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * One integration cache lives for the whole instance, so an integration built for a key system
 * also serves that key system's later license requests.
 */
internal class ExoMediaDrmCallback(
    private val network: NetworkClient,
    private val drmConfiguration: DRMConfiguration?,
    private val contentProtectionIntegrationInitProvider: ContentProtectionIntegrationInitProvider,
) : MediaDrmCallback {

    /**
     * A key mapped to null records that building was already tried and gave no integration, so it
     * is not tried again.
     */
    private val contentProtectionIntegrations =
        mutableMapOf<KeySystemId, ContentProtectionIntegration?>()

    @Throws(MediaDrmCallbackException::class)
    override fun executeKeyRequest(uuid: UUID, keyRequest: KeyRequest): ByteArray {
        // A UUID with no matching key system fails here, before any network work.
        val keySystemId = keySystemFromUuid(uuid)
            ?: throw MediaDrmCallbackException(IllegalStateException("Unsupported key system with UUID=$uuid"))
        // MediaDrmCallback methods return synchronously, so runBlocking holds the calling thread
        // until the suspend license work, network included, is done.
        return runBlocking {
            requestLicense(keySystemId, keyRequest)
        }
    }

    @Throws(MediaDrmCallbackException::class)
    override fun executeProvisionRequest(uuid: UUID, provisionRequest: ProvisionRequest): ByteArray {
        val keySystemId = keySystemFromUuid(uuid)
            ?: throw MediaDrmCallbackException(IllegalStateException("Unsupported key system with UUID=$uuid"))

        // The provisioning data is read as UTF-8 and sent as the signedRequest query parameter of
        // the default URL; the POST itself carries no body.
        val requestUri = Uri.parse(provisionRequest.defaultUrl).buildUpon()
            .appendQueryParameter("signedRequest", Util.fromUtf8Bytes(provisionRequest.data))
            .toString()

        return runBlocking {
            val provisioningRequest = Request(requestUri).apply {
                method = RequestMethod.POST
            }
            val certificateRequestSubType = getCertificateRequestSubType(keySystemId)
            val provisioningResponse = executeRequest(provisioningRequest, certificateRequestSubType)

            provisioningResponse.body!!
        }
    }

    /**
     * Prepares the license server request and executes it.
     * Request errors are wrapped in [MediaDrmCallbackException].
     */
    suspend fun requestLicense(keySystemId: KeySystemId, request: KeyRequest): ByteArray {
        // Null when there is no DRM configuration or no entry for this key system; every later use
        // of it is null-safe.
        val keySystemConfiguration = drmConfiguration?.getKeySystemConfiguration(keySystemId)
        val clearkeyConfig = keySystemConfiguration as? ClearkeyKeySystemConfiguration

        if (clearkeyConfig != null) {
            val keys = clearkeyConfig.keys
            // With Clear Key and at least one inline key, the license is built locally and
            // returned at once, with no network call and no integration hooks. For example, two
            // keys give a JSON object whose "keys" array holds two entries, each with kty "oct",
            // its kid and its k.
            if (!keys.isNullOrEmpty()) {

                val keysJson = keys.map { key ->
                    mapOf("kty" to "oct", "kid" to key.id, "k" to key.value)
                }

                val clearKeyJson = mapOf(
                    "keys" to keysJson,
                ).let { JSONObject(it).toString() }

                return clearKeyJson.encodeToByteArray()
            }
        }

        // to obtain license url use license url from keySystemConfiguration if it is not empty OR from request if it is
        val url =
            keySystemConfiguration?.licenseAcquisitionURL?.takeIf { it.isNotEmpty() } ?: request.licenseServerUrl
        // Reached when the configured URL is null or empty and the key request also gives an empty
        // one.
        if (url.isEmpty()) {
            throw MediaDrmCallbackException(IllegalStateException("No license URL"))
        }

        // Default headers depend on the key system
        val headers = when (keySystemId) {
            // PlayReady also needs the SOAPAction header
            KeySystemId.PLAYREADY -> mutableMapOf(
                "Content-Type" to "text/xml",
                "SOAPAction" to "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense"
            )

            else -> mutableMapOf("Content-Type" to "application/octet-stream")
        }

        val originalUrl = url

        // Headers from the key system configuration override the defaults,
        // its query parameters are appended to the URL
        val finalUrl = keySystemConfiguration?.run {
            // Configured headers are merged last, so a configured Content-Type replaces the key
            // system default.
            headers.putAll(keySystemConfiguration.headers)

            val queryParams = keySystemConfiguration.queryParameters
            if (queryParams.isNotEmpty()) {
                // For example, a URL with no query and parameters {a=1, b=2} becomes the same URL
                // ending in ?a=1&b=2; a URL that already has a query keeps it and gains these.
                val uriBuilder = Uri.parse(originalUrl).buildUpon()
                queryParams.forEach { (key, value) -> uriBuilder.appendQueryParameter(key, value) }
                uriBuilder.toString()
            } else {
                originalUrl
            }
        } ?: originalUrl
        var valsafenRequest: com.valsafen.android.api.contentprotection.Request = Request(finalUrl).apply {
            method = RequestMethod.POST
            this.headers = headers
            // The key request data becomes the POST body.
            body = request.data
        }

        // Integrations are built once per key system and cached, also when none could be built
        val contentProtectionIntegration: ContentProtectionIntegration? = drmConfiguration?.let { configuration ->
            val integrationId = configuration.integration
            val customIntegrationId = when (integrationId) {
                // CUSTOM without a custom id yields no integration and leaves the cache untouched,
                // so the next call checks again.
                DRMIntegrationId.CUSTOM -> configuration.customIntegrationId ?: return@let null
                else -> integrationId.integrationId
            }
            // containsKey is used rather than a null check on get, so a cached null is returned
            // without rebuilding; the cache is keyed by key system only.
            if (contentProtectionIntegrations.containsKey(keySystemId)) {
                contentProtectionIntegrations[keySystemId]
            } else {
                contentProtectionIntegrationInitProvider.buildContentProtectionIntegration(
                    customIntegrationId,
                    keySystemId,
                    configuration
                ).also { contentProtectionIntegrations[keySystemId] = it }
            }
        }

        // The integration may replace the request or answer it directly
        if (contentProtectionIntegration != null) {
            // The integration receives the prepared request and reports through the callback
            // either a request to send or a finished response.
            val chainStep = runWithLicenseRequestCallback { callback ->
                contentProtectionIntegration.onLicenseRequest(valsafenRequest, callback)
            }

            valsafenRequest =
                when (chainStep) {
                    is LicenseRequestChainStep.Proceed -> {
                        chainStep.request
                    }

                    is LicenseRequestChainStep.Done -> {
                        // Done skips the network call and the response hook, and returns the
                        // integration's bytes as the license.
                        return chainStep.response
                    }
                }
        }

        val subType = getLicenseRequestSubType(keySystemId)
        // Any failure here propagates as the MediaDrmCallbackException built in executeRequest.
        val valsafenResponse = executeRequest(valsafenRequest, subType)

        var resultLicenseResponse: ByteArray? = valsafenResponse.body

        // Clear Key server bodies pass through adjustClearKeyResponseData before they are
        // returned.
        if (resultLicenseResponse != null && keySystemId === KeySystemId.CLEAR_KEY) {
            resultLicenseResponse = adjustClearKeyResponseData(resultLicenseResponse)
        }

        if (contentProtectionIntegration != null) {
            // With an integration, its callback result replaces the bytes computed above; it is
            // given the raw response object, not the adjusted bytes.
            resultLicenseResponse = runWithLicenseResponseCallback { callback ->
                contentProtectionIntegration.onLicenseResponse(valsafenResponse, callback)
            }
        }

        // If that result is null the raw body is used, and an empty array if the body is null too.
        return resultLicenseResponse ?: valsafenResponse.body ?: byteArrayOf()
    }

    /**
     * Sends one request through the network client and turns a 2xx reply into a DefaultResponse;
     * anything thrown while opening, checking or reading is wrapped in a
     * MediaDrmCallbackException.
     */
    suspend fun executeRequest(
        valsafenRequest: Request,
        requestSubType: RequestSubType
    ): Response {
        val url = Uri.parse(valsafenRequest.url)
        val httpRequest = network.createInterceptableRequest(
            valsafenRequest.method.name,
            URL(url.toString()),
            valsafenRequest.headers,
            valsafenRequest.body,
            RequestType.CONTENT_PROTECTION,
            requestSubType
        )
        var valsafenResponse: Response
        // These start as the request URL and empty headers, so the exception built in the catch
        // has values even if open fails before any reply arrives.
        var responseUrl: Uri = url
        var responseHeaders: Map<String, String> = emptyMap()

        // use closes the HTTP request once the response is built or the exception is thrown.
        httpRequest.use { request ->
            try {
                valsafenResponse = request.open().run {
                    // Taken from the reply and kept outside the block, so the error path reports
                    // the URL and headers the reply gave.
                    responseUrl = Uri.parse(this.url.toString())
                    responseHeaders = headers

                    val responseStatus = status
                    val responseStatusText = statusText

                    // For example, status 404 throws here with its status text, and the catch
                    // below wraps it, so no body is read.
                    if (responseStatus !in 200..299) {
                        throw IOException("Error during HTTP request - status: $responseStatus, statusText: $responseStatusText")
                    }

                    // A missing status text becomes an empty string.
                    DefaultResponse(
                        valsafenRequest,
                        responseUrl.toString(),
                        responseStatus,
                        responseStatusText ?: "",
                        responseHeaders,
                        getBody()
                    )
                }
            } catch (e: Exception) {
                // The DataSpec rebuilds the request as sent, with its URL, headers, method and
                // body. Each response header value is wrapped in a one-element list to fit the
                // exception's multi-value header map, and 0L reports no bytes loaded.
                throw MediaDrmCallbackException(
                    DataSpec.Builder()
                        .setUri(Uri.parse(valsafenRequest.url))
                        .setHttpRequestHeaders(valsafenRequest.headers)
                        .setHttpMethod(toDataSpecHttpMethod(valsafenRequest.method))
                        .setHttpBody(valsafenRequest.body)
                        .setCustomData(DataSpecMetadata(3))
                        .build(),
                    responseUrl,
                    responseHeaders.mapValues { listOf(it.value) },
                    0L,
                    e
                )
            }
        }
        return valsafenResponse
    }
}
