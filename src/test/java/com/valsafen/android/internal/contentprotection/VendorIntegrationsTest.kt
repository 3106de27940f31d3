/*
 * Checks the vendor content-protection integrations in two ways. First it builds each factory and
 * inspects the license request it passes on. Then it sends real key requests through
 * ExoMediaDrmCallback to a local DrmLicenseServer. The licenseRequest helper runs an integration's
 * onLicenseRequest on a fixed challenge and unwraps the Proceed step, so an integration that
 * answers or fails instead of forwarding ends the test with a cast error. The second test reads
 * server.received by position, so the order of its requests matters.
 */
package com.valsafen.android.internal.contentprotection

import android.net.Uri
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.exoplayer.drm.ExoMediaDrm.KeyRequest
import com.valsafen.android.api.contentprotection.CertificateRequestCallback
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.api.source.drm.preintegration.AxinomDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.AzureDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.DRMTodayConfiguration
import com.valsafen.android.api.source.drm.preintegration.IrdetoConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSKeySystemConfiguration
import com.valsafen.android.api.source.drm.preintegration.TitaniumDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.VudrmDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.XstreamConfiguration
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.contentprotection.vendor.AxinomIntegration
import com.valsafen.android.internal.contentprotection.vendor.AzureIntegration
import com.valsafen.android.internal.contentprotection.vendor.DRMTodayIntegration
import com.valsafen.android.internal.contentprotection.vendor.IrdetoIntegration
import com.valsafen.android.internal.contentprotection.vendor.KeyOSIntegration
import com.valsafen.android.internal.contentprotection.vendor.TitaniumIntegration
import com.valsafen.android.internal.contentprotection.vendor.VudrmIntegration
import com.valsafen.android.internal.contentprotection.vendor.XstreamContentProtectionIntegration
import com.valsafen.android.internal.drm.ExoMediaDrmCallback
import com.valsafen.android.internal.drm.LicenseRequestChainStep
import com.valsafen.android.internal.drm.runWithLicenseRequestCallback
import com.valsafen.android.internal.network.NetworkClient
import drmserver.DrmLicenseServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VendorIntegrationsTest {
    /**
     * Local license server. Every key request path is appended to its url, and received records
     * requests in arrival order.
     */
    private val server = DrmLicenseServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Challenge bytes sent as the request body; the expected license is also computed from them.
     */
    private val challenge = byteArrayOf(1, 2, -1)

    /**
     * Shuts the server down after each test.
     */
    @After
    fun close() = server.close()

    /**
     * The default URL is only a starting point; integrations that rewrite the URL, such as Irdeto,
     * are checked by reading the URL back.
     */
    private fun ContentProtectionIntegrationFactory.licenseRequest(configuration: DRMConfiguration, url: String = "https://license.test/") =
        runBlocking {
            // runWithLicenseRequestCallback turns the callback-style onLicenseRequest into a
            // single result, and runBlocking waits for it. The cast throws if the integration
            // responded or failed rather than proceeding.
            val step = runWithLicenseRequestCallback { build(configuration).onLicenseRequest(Request(url).apply { body = challenge }, it) }
            (step as LicenseRequestChainStep.Proceed).request
        }

    @Test
    fun integrationsRewriteTheLicenseRequest() {
        // Axinom carries the configured token in the X-AxDRM-Message header.
        assertEquals("ax", AxinomIntegration.AxinomIntegrationFactory.licenseRequest(AxinomDRMConfiguration("ax")).headers["X-AxDRM-Message"])
        val azure = AzureDRMConfiguration("az", "https://certificate.test/")
        // Azure sends its token as a Bearer Authorization header.
        assertEquals("Bearer az", AzureIntegration.AzureIntegrationFactory.licenseRequest(azure).headers["Authorization"])
        var certificate: Request? = null
        // The certificate request is redirected to the certificate URL from the configuration and
        // reported through request. error rethrows so that any failure fails the test.
        AzureIntegration.AzureIntegrationFactory.build(azure).onCertificateRequest(Request("https://license.test/"), object : CertificateRequestCallback {
            override fun request(request: Request) { certificate = request }
            override fun error(exception: Throwable) = throw exception
        })
        // Reading certificate right after the call relies on the callback having run
        // synchronously.
        assertEquals("https://certificate.test/", certificate!!.url)
        // Irdeto builds its own URL from the configuration; Uri.parse decodes the query, so "x y"
        // comes back with its space.
        val irdeto = Uri.parse(IrdetoIntegration.IrdetoWidevineFactory.licenseRequest(IrdetoConfiguration(crmId = "c", contentId = "x y")).url)
        // AccountId was not configured, so it must be absent from the query.
        assertEquals(listOf("c", null, "x y"), listOf(irdeto.getQueryParameter("CrmId"), irdeto.getQueryParameter("AccountId"), irdeto.getQueryParameter("ContentId")))
        // A global customdata value, a PlayReady-specific one, and an integration parameter that
        // is forwarded as a header.
        val keyOs = KeyOSDRMConfiguration("global", playready = KeyOSKeySystemConfiguration("pr"), integrationParameters = mapOf("x-keyos-authorization" to "auth"))
        val keyOsRequest = KeyOSIntegration.KeyOSPlayReadyFactory.licenseRequest(keyOs)
        // PlayReady uses its own customdata rather than the global one, and the integration
        // parameter becomes a header.
        assertEquals(listOf("pr", "auth"), listOf(keyOsRequest.headers["customdata"], keyOsRequest.headers["x-keyos-authorization"]))
        // Widevine has no key-system entry, so it falls back to the global customdata.
        assertEquals("global", KeyOSIntegration.KeyOSWidevineFactory.licenseRequest(keyOs).headers["customdata"])
        val titanium = TitaniumDRMConfiguration(accountName = "account", version = "3")
        // The TitaniumCdmDescription header holds Base64-encoded JSON that describes the CDM.
        fun Request.cdm() = JSONObject(Base64.decode(headers.getValue("TitaniumCdmDescription"), Base64.DEFAULT).decodeToString())
        // Version "3" from the configuration appears as "3.0" in the description.
        assertEquals("3.0", TitaniumIntegration.TitaniumPlayReadyFactory(context).licenseRequest(titanium).cdm()["Version"])
        // The Widevine factory names its CDM "Widevine" from the same configuration.
        assertEquals("Widevine", TitaniumIntegration.TitaniumWidevineFactory(context).licenseRequest(titanium).cdm()["Name"])
    }

    @Test
    fun vendorServersAnswerThroughTheIntegrations() {
        // A fresh registry holding only the vendors this test needs. Xstream is registered once
        // per key system under the same id.
        val registry = ContentProtectionIntegrationRegistry()
        registry.registerContentProtectionIntegration("drmtoday", KeySystemId.WIDEVINE, DRMTodayIntegration.DRMTodayWidevineFactory)
        registry.registerContentProtectionIntegration("vudrm", KeySystemId.WIDEVINE, VudrmIntegration.VudrmWidevineFactory)
        registry.registerContentProtectionIntegration("xstream", KeySystemId.WIDEVINE, XstreamContentProtectionIntegration.WidevineFactory)
        registry.registerContentProtectionIntegration("xstream", KeySystemId.PLAYREADY, XstreamContentProtectionIntegration.PlayReadyFactory)
        // Sends a complete key request through ExoMediaDrmCallback. The callback picks the
        // integration from the configuration and posts to server.url plus path.
        fun license(configuration: DRMConfiguration, uuid: java.util.UUID, path: String) =
            ExoMediaDrmCallback(NetworkClient(context), configuration, registry).executeKeyRequest(uuid, KeyRequest(challenge, server.url + path))
        // Every vendor response here is expected to unwrap to this same license.
        val expected = DrmLicenseServer.licenseFor(challenge)

        // DRMtoday: custom data without a token, the licence unwrapped from its JSON.
        assertArrayEquals(expected, license(DRMTodayConfiguration(userId = "u", sessionId = "s", merchant = "m"), C.WIDEVINE_UUID, "/drmtoday"))
        // DRMtoday's custom data is Base64 JSON in the dt-custom-data header of the request just
        // received.
        val customData = JSONObject(Base64.decode(server.received.last().headers["dt-custom-data"], Base64.DEFAULT).decodeToString())
        assertEquals("m", customData["merchant"])
        // Vudrm is configured with a token only.
        assertArrayEquals(expected, license(VudrmDRMConfiguration("token"), C.WIDEVINE_UUID, "/vudrm"))
        // Xstream: a ticket first, then the licence request that carries it.
        val xstream = XstreamConfiguration("stream", "${server.url}/xstream/ticket", widevine = KeySystemConfiguration(), playready = KeySystemConfiguration())
        // Widevine through Xstream returns the plain license bytes.
        assertArrayEquals(expected, license(xstream, C.WIDEVINE_UUID, "/xstream/license"))
        // PlayReady through Xstream answers with XML; only its prefix is checked.
        assertEquals("<?xml", license(xstream, C.PLAYREADY_UUID, "/xstream/license").decodeToString().take(5))
        // drop(2) skips the DRMtoday and Vudrm requests. Each Xstream key request then makes a
        // ticket request followed by a license request, giving four paths in that order.
        assertEquals(listOf("/xstream/ticket", "/xstream/license", "/xstream/ticket", "/xstream/license"), server.received.drop(2).map { it.path })
    }
}
