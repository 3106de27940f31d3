/*
 * Exercises ExoMediaDrmCallback against a local DrmLicenseServer. It covers license URLs and
 * defaults taken from the DRM configuration, the custom integration chain, ClearKey handling and
 * provisioning. It also checks how DrmSessionHelper chooses a session manager for a cached source
 * that has no license yet. The register helper adds a one-method integration to the shared
 * registry, and server.received is checked after each request to see what went over the network.
 */
package com.valsafen.android.internal.drm

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm.KeyRequest
import androidx.media3.exoplayer.drm.ExoMediaDrm.ProvisionRequest
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.ClearkeyKeySystemConfiguration
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.internal.cache.CacheImpl
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.media3.TypedSourceBundle
import drmserver.DrmLicenseServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExoMediaDrmCallbackTest {
    private val server = DrmLicenseServer()
    private val registry = ContentProtectionIntegrationRegistry()
    private val challenge = byteArrayOf(1, 2, 3)

    @After
    fun close() = server.close()

    /**
     * Each call builds a new callback over the shared registry, so integrations registered earlier
     * in the same test are found.
     */
    private fun callback(configuration: DRMConfiguration) =
        ExoMediaDrmCallback(NetworkClient(RuntimeEnvironment.getApplication()), configuration, registry)

    /**
     * Wraps a lambda as a factory. build ignores the configuration, and the lambda decides whether
     * to forward (cb.request) or answer directly (cb.respond).
     */
    private fun register(id: String, keySystem: KeySystemId, onRequest: (Request, LicenseRequestCallback) -> Unit) =
        registry.registerContentProtectionIntegration(id, keySystem, object : ContentProtectionIntegrationFactory {
            override fun build(configuration: DRMConfiguration) = object : ContentProtectionIntegration() {
                override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) = onRequest(request, callback)
            }
        })

    @Test
    fun licenseRequestTakesConfiguredUrlDefaultsAndTheIntegrationChain() {
        // Forwards the request with an extra header, so the server side can show that the chain
        // ran.
        register("chain", KeySystemId.WIDEVINE) { request, cb -> cb.request(request.apply { headers["X-Step"] = "proceeded" }) }
        // Widevine has its own URL and query; PlayReady has only headers, so its URL must come
        // from the key request.
        val configuration = DRMConfiguration(
            DRMIntegrationId.CUSTOM, "chain",
            widevine = KeySystemConfiguration("${server.url}/widevine", queryParameters = mapOf("token" to "a b")),
            playready = KeySystemConfiguration(headers = mapOf("X-Custom" to "1")),
        )

        // The /unused URL in the key request is ignored in favour of the configured Widevine URL.
        val widevine = callback(configuration).executeKeyRequest(C.WIDEVINE_UUID, KeyRequest(challenge, "${server.url}/unused"))
        // The chain is registered only for Widevine, so PlayReady goes straight to its key request
        // URL.
        val playready = callback(configuration).executeKeyRequest(C.PLAYREADY_UUID, KeyRequest(challenge, "${server.url}/playready"))

        assertArrayEquals(DrmLicenseServer.licenseFor(challenge), widevine)
        assertEquals("<?xml", playready.decodeToString().take(5))
        // Requests are destructured in arrival order, Widevine first.
        val (sentWidevine, sentPlayready) = server.received
        // The query value is decoded back to "a b" and header names are read lowercased. Widevine
        // gets application/octet-stream by default.
        assertEquals(listOf("/widevine", "a b", "application/octet-stream", "proceeded"), listOf(sentWidevine.path, sentWidevine.query["token"], sentWidevine.headers["content-type"], sentWidevine.headers["x-step"]))
        // PlayReady defaults to text/xml and still carries the configured header.
        assertEquals(listOf("text/xml", "1"), listOf(sentPlayready.headers["content-type"], sentPlayready.headers["x-custom"]))
        // The server refuses an empty challenge.
        assertThrows(MediaDrmCallbackException::class.java) {
            // An empty challenge with an empty URL surfaces as a MediaDrmCallbackException.
            callback(configuration).executeKeyRequest(C.WIDEVINE_UUID, KeyRequest(byteArrayOf(), ""))
        }
    }

    @Test
    fun clearKeyIsAnsweredLocallyOrRewrittenToBase64Url() {
        // Keys are configured but no URL, so the request is answered locally.
        val local = DRMConfiguration(clearkey = ClearkeyKeySystemConfiguration(keys = listOf(ClearkeyKeySystemConfiguration.Key("a2lk", "a2V5"))))
        val localKey = JSONObject(callback(local).executeKeyRequest(C.CLEARKEY_UUID, KeyRequest(byteArrayOf(), "")).decodeToString()).getJSONArray("keys").getJSONObject(0)
        // The local answer uses key type "oct" and passes the configured kid and k through
        // unchanged.
        assertEquals(listOf("oct", "a2lk", "a2V5"), listOf(localKey["kty"], localKey["kid"], localKey["k"]))
        // Nothing reached the server for the local case.
        assertEquals(0, server.received.size)

        // Sixteen 0xff bytes: "/////////////////////w==" in plain base64.
        val kid = "_____________________w"
        // With a URL, the ClearKey request goes to the server.
        val remote = DRMConfiguration(clearkey = ClearkeyKeySystemConfiguration("${server.url}/clearkey"))
        val request = """{"kids":["$kid"],"type":"temporary"}""".encodeToByteArray()
        val remoteKey = JSONObject(callback(remote).executeKeyRequest(C.CLEARKEY_UUID, KeyRequest(request, "")).decodeToString()).getJSONArray("keys").getJSONObject(0)
        // The kid comes back in the same unpadded base64url form that was sent.
        assertEquals(kid, remoteKey["kid"])
        // A 16-byte key in unpadded base64url takes ceil(128 / 6) = 22 characters. Counting
        // characters from that alphabet checks the encoding, not the key value.
        assertEquals(22, remoteKey.getString("k").count { it.isLetterOrDigit() || it == '-' || it == '_' })
    }

    @Test
    fun provisioningRequestIsPostedToItsUrl() {
        // An empty DRMConfiguration is enough, because provisioning uses the URL and data in the
        // request.
        val response = callback(DRMConfiguration()).executeProvisionRequest(C.WIDEVINE_UUID, ProvisionRequest("signed".encodeToByteArray(), "${server.url}/provisioning"))

        // The expected bytes are computed from the signed data, which ties the response to the
        // body that was posted.
        assertArrayEquals(DrmLicenseServer.licenseFor("signed".encodeToByteArray()), response)
        // single() also fails if more than one request was made.
        assertEquals("POST", server.received.single().method)
    }

    @Test
    fun customIntegrationNamedByTheConfigurationIsBuilt() {
        // Decoy registrations: the right id with the wrong key system, and the wrong id with the
        // right key system.
        register("other", KeySystemId.WIDEVINE) { _, cb -> cb.respond(byteArrayOf(1)) }
        register("mine", KeySystemId.PLAYREADY) { _, cb -> cb.respond(byteArrayOf(2)) }
        register("mine", KeySystemId.WIDEVINE) { _, cb -> cb.respond(byteArrayOf(3)) }
        val configuration = DRMConfiguration(DRMIntegrationId.CUSTOM, "mine", widevine = KeySystemConfiguration("${server.url}/widevine"))

        // Only the "mine" Widevine integration answers, with byte 3. Its respond short-circuits
        // the configured URL.
        assertArrayEquals(byteArrayOf(3), callback(configuration).executeKeyRequest(C.WIDEVINE_UUID, KeyRequest(challenge, "")))
        assertEquals(0, server.received.size)
    }

    @Test
    fun sourceWithACachedTaskThatHasNoLicenseYetGetsAnOnlineSession() {
        val app = RuntimeEnvironment.getApplication()
        val src = "${server.url}/video.mpd"
        // A task not started yet has no DRM data and no offline key set id.
        val cache = CacheImpl(app).apply { createTask(SourceDescription(listOf(TypedSource(src))), CachingParameters()) }
        val drm = DRMConfiguration(widevine = KeySystemConfiguration("${server.url}/widevine"))
        // The DRM configuration travels to DrmSessionHelper inside the media item's metadata
        // extras.
        val extras = TypedSourceBundle(TypedSource(src, drm = drm), emptyList()).toBundle()
        val mediaItem = MediaItem.Builder().setUri(src).setMediaMetadata(MediaMetadata.Builder().setExtras(extras).build()).build()

        // With no offline key set id, DrmSessionHelper falls back to a DefaultDrmSessionManager,
        // which is an online session.
        assertTrue(DrmSessionHelper(NetworkClient(app), cache, registry).get(mediaItem) is DefaultDrmSessionManager)
    }
}
