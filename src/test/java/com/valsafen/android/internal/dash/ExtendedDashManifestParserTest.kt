/*
 * Parses a small dynamic DASH manifest with ExtendedDashManifestParser and checks two additions.
 * When the manifest gives no suggested delay, one is derived from minBufferTime and capped by
 * timeShiftBufferDepth. Repeated CEA-608 caption entries in an Accessibility descriptor are
 * collapsed.
 */
package com.valsafen.android.internal.dash

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtendedDashManifestParserTest {
    /**
     * Both durations are placed straight into the MPD. The Accessibility value repeats CC1=eng so
     * that deduplication is exercised.
     */
    private fun parse(minBufferTime: String, depth: String) = ExtendedDashManifestParser().parse(
        Uri.parse("https://example.com/live.mpd"),
        """<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="dynamic" availabilityStartTime="1970-01-01T00:00:00Z"
              minBufferTime="$minBufferTime" timeShiftBufferDepth="$depth"><Period id="0" start="PT0S">
            <AdaptationSet id="1" contentType="video" mimeType="video/mp4">
              <Accessibility schemeIdUri="urn:scte:dash:cc:cea-608:2015" value="CC1=eng;CC3=fra;CC1=eng"/>
              <SegmentTemplate media="${'$'}Number${'$'}.m4s" initialization="init.mp4" duration="2" startNumber="1"/>
              <Representation id="v" bandwidth="1000000" codecs="avc1.4d401f" width="640" height="360"/>
            </AdaptationSet></Period></MPD>""".byteInputStream()
    )

    @Test
    fun liveManifestGetsDelayFromMinBufferTimeAndDistinctCaptionDescriptors() {
        val manifest = parse("PT2S", "PT60S")
        // No suggestedPresentationDelay: 1.5 × minBufferTime.
        assertEquals(3000L, manifest.suggestedPresentationDelayMs)
        // The repeated CC1=eng is dropped, and the remaining entries keep their first-seen order.
        assertEquals("CC1=eng;CC3=fra", manifest.getPeriod(0).adaptationSets[0].accessibilityDescriptors[0].value)
        // The proposal is capped at the time shift buffer depth.
        assertEquals(4000L, parse("PT4S", "PT4S").suggestedPresentationDelayMs)
    }
}
