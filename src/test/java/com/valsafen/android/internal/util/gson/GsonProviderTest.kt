/*
 * Checks that GsonProvider serializes a SourceDescription and reads it back with each polymorphic
 * field restored to its concrete class. Those fields are DRM configs, SSAI configs and integration
 * sources. Unknown or incomplete discriminators must fail with JsonParseException rather than fall
 * back to a base type.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.JsonParseException
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TextTrackDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.api.source.drm.preintegration.AxinomDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.AzureDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.ConaxDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.DRMTodayConfiguration
import com.valsafen.android.api.source.drm.preintegration.IrdetoConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSKeySystemConfiguration
import com.valsafen.android.api.source.drm.preintegration.TitaniumDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.VudrmDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.XstreamConfiguration
import com.valsafen.android.api.source.mediatailor.MediaTailorSource
import com.valsafen.android.api.source.ssai.dai.GoogleDaiVodConfiguration
import com.valsafen.android.api.zalvinix.ZalviNixSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GsonProviderTest {

    @Test
    fun sourceDescriptionRoundTripsWithItsConcreteTypes() {
        val widevine = KeySystemConfiguration("https://license.example/wv")
        // One config for each of the nine preintegration DRM types, in a fixed order that index 5
        // (KeyOS) relies on below.
        val drms = listOf(
            AxinomDRMConfiguration("t", widevine), AzureDRMConfiguration("t", "https://cert.example", widevine),
            ConaxDRMConfiguration("t", widevine), DRMTodayConfiguration("t", "u", "s", "m", widevine),
            IrdetoConfiguration("c", "a", "s", "id", "ticket", widevine), KeyOSDRMConfiguration("cd", KeyOSKeySystemConfiguration("wd")),
            TitaniumDRMConfiguration("a", "c", "f", "p", "token", "2", widevine), VudrmDRMConfiguration("t", widevine),
            XstreamConfiguration("stream", "https://ticket.example", "s", widevine)
        )
        // Indices 0 to 8 are DASH sources with DRM, index 9 is the HLS source with SSAI, and index
        // 10 is the ZalviNix source.
        val sources = drms.map { TypedSource("https://cdn.example/a.mpd", SourceType.DASH, it) } +
            TypedSource("https://cdn.example/a.m3u8", SourceType.HLS, ssai = GoogleDaiVodConfiguration("cms", "video")) +
            ZalviNixSource("channel")
        val description = SourceDescription(sources, listOf(TextTrackDescription("https://cdn.example/en.vtt", "en", true, "English")))

        val json = GsonProvider.toJson(description)
        val parsed = GsonProvider.fromJson(json, SourceDescription::class.java)!!

        // Serializing the parsed result gives the same JSON, so nothing written by toJson is lost
        // on reading.
        assertEquals(json, GsonProvider.toJson(parsed))
        // Each DRM config comes back as its own subclass, not as a shared base type.
        assertEquals(drms.map { it.javaClass }, parsed.sources.take(drms.size).map { it.drm!!.javaClass })
        val keyOs = parsed.sources[5].drm as KeyOSDRMConfiguration
        // The nested KeyOS key system config also keeps its own field.
        assertEquals(listOf("cd", "wd"), listOf(keyOs.customdata, keyOs.widevine!!.customdata))
        assertTrue(parsed.sources[drms.size].ssai is GoogleDaiVodConfiguration)
        assertTrue(parsed.sources.last() is ZalviNixSource)
        assertEquals(description.textTracks, parsed.textTracks)

        // A source whose integration is "mediatailor" becomes a MediaTailorSource, even when the
        // JSON is written by hand.
        val mediaTailor = GsonProvider.fromJson("""{"sources":[{"integration":"mediatailor","src":"https://mt.example/a.m3u8"}]}""", SourceDescription::class.java)!!
        assertTrue(mediaTailor.sources[0] is MediaTailorSource)
    }

    @Test
    fun unknownIntegrationsAreParseErrors() {
        // The four inputs are: an unknown DRM integration, an unknown source integration, SSAI
        // with no integration, and a known SSAI integration with an unknown availabilityType.
        for (source in listOf("""{"src":"a","drm":{"integration":"nope"}}""", """{"src":"a","integration":"nope"}""",
                """{"src":"a","ssai":{"availabilityType":"vod"}}""", """{"src":"a","ssai":{"integration":"google-dai","availabilityType":"x"}}""")) {
            assertThrows(JsonParseException::class.java) {
                GsonProvider.fromJson("""{"sources":[$source]}""", SourceDescription::class.java)
            }
        }
    }
}
