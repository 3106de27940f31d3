/*
 * Checks the two analytics reports ImpressionTracker sends for one source change and one player
 * error. TestPlayer dispatches both events synchronously, and the tracker hands them to an
 * AnalyticsReporter built on a test licence. The reporter's first URL is unreachable, so both
 * reports must arrive through ANALYTICS_CLOUDFRONT_URI. Each request body is decoded from its form
 * encoding into a JSON array whose fields are compared, with element 6 holding the event list.
 */
package com.valsafen.android.internal.analytics

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.valsafen.android.api.Integration
import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.ads.AdEvent
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.player.Player
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.env.Environment
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.event.player.SourceChangeEventImpl
import com.valsafen.android.internal.license.LicenseData
import com.valsafen.android.internal.license.LicenseHolder
import com.valsafen.android.internal.util.Encoding
import com.valsafen.android.standin.AnalyticsEndpointStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ImpressionTrackerTest {

    /**
     * Only setSource raises an event; the current time is fixed at 12.3456 s, matching the 12345
     * in the expected error event, which is that time in whole milliseconds with the fraction
     * dropped.
     */
    private class TestPlayer : EventDispatcher<PlayerEvent>(), Player {
        private var source: SourceDescription? = null
        private val ads = object : EventDispatcher<AdEvent>(), Ads {}
        override fun getSource() = source
        override fun setSource(source: SourceDescription?) {
            this.source = source
            // Dispatched synchronously, so the tracker has seen the source before the error below
            // is dispatched.
            dispatchEventSync(SourceChangeEventImpl(Date(), source))
        }
        override fun play() {}
        override fun pause() {}
        override fun isPaused() = false
        override fun getCurrentTime() = 12.3456
        override fun setCurrentTime(currentTime: Double) {}
        override fun getReadyState() = ReadyState.HAVE_NOTHING
        override fun getAds(): Ads = ads
        override fun addIntegration(integration: Integration) {}
        /**
         * Throws through error(), so any cast lookup during the test would fail it.
         */
        override fun getCast() = error("no cast")
    }

    @Test
    fun impressionAndErrorReachTheEndpointThroughTheFallback() {
        Environment.createInstance(RuntimeEnvironment.getApplication())
        AnalyticsEndpointStandIn().use { endpoint ->
            // Nothing listens on a port just freed, so the first URL fails.
            val closedPort = ServerSocket(0).use { it.localPort }
            // Both URIs are plain assignable fields, and nothing here sets them back after the
            // test.
            AnalyticsReporterTask.ANALYTICS_URI = "http://127.0.0.1:$closedPort/"
            AnalyticsReporterTask.ANALYTICS_CLOUDFRONT_URI = endpoint.url
            // Held as is: analytics runs behind the license check.
            val license = LicenseData("test-key", listOf(), 0L, 0L, "", listOf("android"), true, null)
            val player = TestPlayer()
            ImpressionTracker(player, AnalyticsReporter(LicenseHolder(license)))

            player.setSource(SourceDescription(listOf(TypedSource("https://vendor.example/a.m3u8", SourceType.HLS))))
            player.dispatchEventSync(PlayerErrorEvent(Date(), ValsaFenException(ErrorCode.NETWORK_ERROR, "boom")))

            // Waits up to 10 s for each of two requests; sorting on element 1 of the first event
            // (1 for the impression, 4 for the error) fixes their order, whatever order they
            // arrived in.
            val reports = List(2) { endpoint.next(10_000)!! }.map {
                assertEquals("application/x-www-form-urlencoded", it.contentType)
                JsonParser.parseString(Encoding.http.decode(it.body)).asJsonArray
            }.sortedBy { it.event()[1].asInt }
            // No third request within 300 ms, so neither report was sent twice, for example once
            // through each URL.
            assertNull(endpoint.next(300))

            val (impression, error) = reports
            // The licence key is sent encoded with Encoding.local, not as plain text.
            assertEquals(Encoding.local.encode("test-key"), impression[2].asString)
            // Field 4 is equal in both reports, while field 5 differs: the HLS MIME type for the
            // impression and "unknown" for the error.
            assertEquals(impression[4], error[4])
            assertEquals("application/x-mpegurl", impression[5].asString)
            assertEquals("unknown", error[5].asString)
            assertEquals("[0,1,\"https://vendor.example/a.m3u8\"]", impression.event().withoutTime())
            assertEquals("[1,4,12345,\"boom\"]", error.event().withoutTime())
        }
    }

    private fun JsonArray.event() = this[6].asJsonArray[0].asJsonArray

    /**
     * Works on a deep copy so the report keeps its element 2, the only element left out of the
     * text comparison.
     */
    private fun JsonArray.withoutTime() = deepCopy().apply { remove(2) }.toString()
}
