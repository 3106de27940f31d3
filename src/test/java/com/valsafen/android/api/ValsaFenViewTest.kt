/*
 * Robolectric tests that create ValsaFenView objects as an app would and watch their players
 * through event listeners. view() records each view so tearDown destroys it. events() attaches a
 * listener that collects every player event into a list. await() runs the main looper until a
 * value appears. Local servers answer source, licence and analytics requests. In the refusal test,
 * the analytics URIs are pointed at one of them before a source is set.
 */
package com.valsafen.android.api

import android.os.Looper
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.internal.SharedContexts
import com.valsafen.android.internal.analytics.AnalyticsReporterTask
import com.valsafen.android.internal.global.ValsaFenGlobalImpl
import com.valsafen.android.internal.license.LicenseData
import com.valsafen.android.internal.network.TestServer
import com.valsafen.android.internal.network.respond
import com.valsafen.android.internal.player.ContentPlayer2
import com.valsafen.android.standin.AnalyticsEndpointStandIn
import com.valsafen.android.standin.LicenseServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The SDK's start, as an app uses it: a ValsaFenView and its player. The licence check stays in
 * force, so a source served from 127.0.0.1 is refused.
 */
@RunWith(RobolectricTestRunner::class)
class ValsaFenViewTest {

    private val context = RuntimeEnvironment.getApplication()
    private val views = mutableListOf<ValsaFenView>()

    /**
     * With no argument, the view gets a config built with no settings.
     */
    private fun view(config: ValsaFenConfig = ValsaFenConfig.Builder().build()) =
        ValsaFenView(context, config).also { views += it }

    /** Views are released, so no player outlives its test. */
    @After
    fun tearDown() {
        // Destroying each view and then idling the main looper runs whatever the destroy left
        // queued there before the next test.
        views.forEach { it.onDestroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cast assumes the view's player is a ContentPlayer2; every event from the moment of the
     * call goes into the returned list.
     */
    private fun events(view: ValsaFenView) = mutableListOf<PlayerEvent>().also { events ->
        (view.player as ContentPlayer2).addAllEventListener(EventListener { events.add(it) })
    }

    /** Runs the main looper until [get] answers, while the licence work runs on its own threads. */
    private fun <T> await(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Idling before each check runs main-thread work that background threads have queued.
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        // fail always throws; the throw after it only gives the function an end that does not
        // return.
        fail("no $what")
        throw AssertionError()
    }

    /** The code of the last error: swapping in the invalid player replays its state first. */
    private fun List<PlayerEvent>.errorCode() = filterIsInstance<ErrorEvent>().lastOrNull()?.errorObject?.code
        ?.takeIf { it.name.startsWith("LICENSE") }

    @Test
    fun createdViewHoldsTheDefaultLicenceAndNothing() {
        val view = view()
        val events = events(view)
        // Waits and idles so that any asynchronous start-up work has had time to send events; none
        // is expected.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()

        // A new view with the default licence must stay at HAVE_NOTHING, send no event, stay valid
        // and be registered in the shared cast-player map.
        assertEquals(ReadyState.HAVE_NOTHING, view.player.readyState)
        assertEquals(emptyList<PlayerEvent>(), events)
        assertFalse((view.player as ContentPlayer2).isInvalid)
        assertTrue(SharedContexts.valsafenViewSharedContext().castPlayersByView.containsKey(view))
    }

    @Test
    fun sourceOnAnUnlistedHostIsRefusedAndInvalidatesThePlayer() {
        // The source server answers 404 to every request; the test checks the licence refusal, not
        // media loading.
        TestServer { it.respond(404, "") }.use { server ->
            AnalyticsEndpointStandIn().use { analytics ->
                AnalyticsReporterTask.ANALYTICS_URI = analytics.url
                // Both analytics URIs are set on AnalyticsReporterTask, not on the view, so the
                // refusal report can be read from the local endpoint.
                AnalyticsReporterTask.ANALYTICS_CLOUDFRONT_URI = analytics.url
                val view = view()
                val events = events(view)
                view.player.source = SourceDescription(listOf(TypedSource(server.url("/a.m3u8").toString())))
                view.player.play()

                // await polls errorCode until a LICENSE error appears, and that error must be
                // LICENSE_INVALID_SOURCE.
                assertEquals(ErrorCode.LICENSE_INVALID_SOURCE, await("refusal") { events.errorCode() })
                // The error must be the last event collected, so nothing follows the refusal.
                assertEquals(PlayerEventTypes.ERROR, events.last().type)
                assertTrue((view.player as ContentPlayer2).isInvalid)
                // The default licence is held, so the refusal is reported to analytics.
                assertNotNull(analytics.next(10_000))

                // A new source is checked again: the invalid player is replaced and refused anew.
                events.clear()
                // A different path on the same unlisted host must be refused with the same code.
                view.player.source = SourceDescription(listOf(TypedSource(server.url("/b.m3u8").toString())))
                assertEquals(ErrorCode.LICENSE_INVALID_SOURCE, await("second refusal") { events.errorCode() })
            }
        }
    }

    @Test
    fun expiredLicenceIsRefusedBeforeAnySource() {
        LicenseServerStandIn().use { licenseServer ->
            // Well formed but expired; no test builds a licence that passes.
            val expired = LicenseData("test-key", listOf("*"), 1000L, 0L, "customer", listOf("android"), false, listOf())
            // The encoded licence and the local licence server's URL go into the config, so the
            // check runs when the view is created.
            val view = view(ValsaFenConfig.Builder().license(expired.encode()).licenseUrl(licenseServer.url).build())
            val events = events(view)

            // The expiry is reported without any source having been set.
            assertEquals(ErrorCode.LICENSE_EXPIRED, await("refusal") { events.errorCode() })
            assertEquals(PlayerEventTypes.ERROR, events.last().type)
            // No SOURCECHANGE event shows that no source was taken before the refusal.
            assertFalse(events.any { it.type == PlayerEventTypes.SOURCECHANGE })
            assertTrue((view.player as ContentPlayer2).isInvalid)
        }
    }

    @Test
    fun globalRegistersIntegrationsAndSharesCacheAndSsl() {
        // The shared instance is fetched here with the application and below with its
        // applicationContext; both must share the same cache and ssl objects.
        val global = ValsaFenGlobal.getSharedInstance(context)
        val integration = object : ContentProtectionIntegration() {}
        global.registerContentProtectionIntegration("mine", KeySystemId.WIDEVINE, object : ContentProtectionIntegrationFactory {
            override fun build(configuration: DRMConfiguration) = integration
        })

        val configuration = DRMConfiguration(DRMIntegrationId.CUSTOM, "mine")
        val registry = ValsaFenGlobalImpl.getSharedInstance(context).contentProtectionIntegrationInitProvider
        // The factory registered for "mine" builds only for WIDEVINE; the same id with PLAYREADY
        // gives null.
        assertSame(integration, registry.buildContentProtectionIntegration("mine", KeySystemId.WIDEVINE, configuration))
        assertEquals(null, registry.buildContentProtectionIntegration("mine", KeySystemId.PLAYREADY, configuration))

        val other = ValsaFenGlobal.getSharedInstance(context.applicationContext)
        assertSame(global.cache, other.cache)
        assertSame(global.ssl, other.ssl)
    }

    @Test
    fun lifecyclePausesResumesAndReleasesThePlayer() {
        val view = view()
        val events = events(view)
        view.player.play()
        shadowOf(Looper.getMainLooper()).idle()
        view.onPause()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view.player.isPaused)

        view.onResume()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(view.player.isPaused)
        // One event for each call: play, the lifecycle pause, then the lifecycle resume.
        assertEquals(listOf(PlayerEventTypes.PLAY, PlayerEventTypes.PAUSE, PlayerEventTypes.PLAY), events.map { it.type })

        view.onDestroy()
        // The view is removed from views so tearDown does not destroy it a second time.
        views.remove(view)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SharedContexts.valsafenViewSharedContext().castPlayersByView.containsKey(view))
        // After destroy, pause sends no event, so the count stays at three.
        view.player.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, events.size)
    }
}
