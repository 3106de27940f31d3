/*
 * Runs ZalviNixIntegrationImpl against a local distribution server, which serves the channel JSON
 * and playlists the tests write into a temporary folder. The content player the integration drives
 * is a dynamic proxy. It records setSource calls in given, forwards event-dispatcher methods to
 * playerEvents so a test can inject player errors, and returns default values for everything else.
 * Tests write channel files, start playback with play, then compare the integration's own event
 * names, the error messages sent to the valsaFen dispatcher, the recorded sources and the request
 * paths the server saw.
 */
package com.valsafen.android.internal.player

import android.os.Looper
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.zalvinix.ZalviNixSource
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.event.EventDispatcherImpl
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.standin.DistributionApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ZalviNixIntegrationTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy, because folder.root only exists once the TemporaryFolder rule has run, which happens
     * after the fields are initialised.
     */
    private val server by lazy { DistributionApiStandIn(folder.root) }
    private val given = mutableListOf<SourceDescription?>()
    private val playerEvents = EventDispatcherImpl<PlayerEvent>()
    private val events = mutableListOf<String>()
    private val errors = mutableListOf<String>()
    /**
     * Collects the message of every error the integration sends to the dispatcher. The !! means
     * each such error is expected to carry a message.
     */
    private val valsaFen = EventDispatcher<PlayerEvent>().apply {
        addEventListener(PlayerEventTypes.ERROR) { errors += it.errorObject.message!! }
    }
    /**
     * Lazy for the same reason as server, since it needs server.origin. It also records the name
     * of each integration event.
     */
    private val integration by lazy {
        val app = RuntimeEnvironment.getApplication()
        ZalviNixIntegrationImpl(fake(ContentPlayer::class.java) as ContentPlayer, NetworkClient(app), LifecycleManager(app), valsaFen, server.origin)
            .apply { events.addAllEventListener { this@ZalviNixIntegrationTest.events += it.type.name } }
    }

    @After fun close() = server.close()

    private fun fake(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
        val t = m.returnType
        when {
            // Records the source and returns null, as a Unit method needs.
            m.name == "setSource" -> given.add(args[0] as SourceDescription?).let { null }
            // Any method from an interface that playerEvents implements goes to playerEvents.
            // Listeners the integration adds therefore land there, and dispatchEvent on
            // playerEvents reaches them.
            m.declaringClass.isInstance(playerEvents) -> m.invoke(playerEvents, *(args ?: emptyArray()))
            // A one-element primitive array starts zeroed, so this returns the type's default: 0
            // for Int, false for Boolean, 0.0 for Double.
            t.isPrimitive -> if (t == Void.TYPE) null else java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(t, 1), 0)
            // Interface return values become further fakes, built by the same rules.
            t.isInterface -> fake(t)
            else -> runCatching { t.getDeclaredConstructor().newInstance() }.getOrNull()
        }
    }

    private fun file(name: String, text: String) = File(folder.root, name).writeText(text)

    /**
     * Writes the channel as <id>.json, and the server answers /distributions/<id> from it. With no
     * endpoints the array is empty.
     */
    private fun channel(id: String, vararg endpoints: String) =
        file("$id.json", """{"id":"$id","name":"Channel","deleted":false,"endpoints":[${endpoints.joinToString(",")}]}""")

    private fun play(id: String, until: () -> Boolean) {
        integration.setSource(SourceDescription(listOf(ZalviNixSource(id))), ValsaFenConfig.Builder().build(), null)
        await(until)
    }

    /**
     * Polls for up to ten seconds, running the main looper between sleeps. On timeout the message
     * lists the events and errors seen so far.
     */
    private fun await(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until()) {
            check(System.currentTimeMillis() < end) { "timed out: $events $errors" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun viewHandsTheSourceToTheIntegrationUpToTheLicenceRefusal() {
        file("a.m3u8", "#EXTM3U"); file("b.m3u8", "#EXTM3U")
        // The {origin} placeholder is written as is; endpointByPriorityThenWeight expects it to
        // come back as server.origin in the chosen source.
        channel("ch", """{"hlsSrc":"{origin}/a.m3u8","weight":1,"priority":1}""",
            """{"hlsSrc":"{origin}/b.m3u8","weight":1,"priority":2}""")
        val config = ValsaFenConfig.Builder().distributionUrl(server.origin).build()
        // A full ValsaFenView is built with the server as its distribution URL, so the view's own
        // player hands the ZalviNixSource to the integration.
        val player = ValsaFenView(RuntimeEnvironment.getApplication(), config).player as ContentPlayer2
        val codes = mutableListOf<ErrorCode>()
        player.addEventListener(PlayerEventTypes.ERROR) { codes += it.errorObject.code }
        player.setSource(SourceDescription(listOf(ZalviNixSource("ch"))))
        // The integration takes the source; the default licence refuses it, so the player turns
        // invalid (its swap reports the refusal as a load error too).
        await { ErrorCode.LICENSE_INVALID_SOURCE in codes }
        assertEquals(ErrorCode.LICENSE_INVALID_SOURCE, codes.last())
        // After the refusal, the player still reports the channel id as its source.
        assertEquals("ch", player.source!!.sources[0].src)
        // The refusal ends the source: the distribution and the primary's check may come before it,
        // but no fallback and no stream after it.
        val end = System.currentTimeMillis() + 2_000
        // Keeps running the main looper for two seconds, so any request sent after the refusal
        // would reach the server before the check.
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) }
        // next(0) drains the recorded request paths until none is left.
        val requests = generateSequence { server.next(0) }.toList()
        // take(size) accepts any prefix of the list: no request, only the distribution, or the
        // distribution plus the primary playlist. It rejects /b.m3u8 or anything later.
        assertEquals(listOf("/distributions/ch", "/a.m3u8").take(requests.size), requests)
        assertTrue(player.isInvalid)
    }

    @Test fun playerErrorFallsBackToTheEndpoints() {
        file("c.m3u8", "#EXTM3U")
        channel("ch", """{"hlsSrc":"{origin}/c.m3u8","weight":1,"priority":1}""")
        play("ch") { given.isNotEmpty() }
        // An error dispatched on playerEvents reaches the integration as if the content player had
        // failed.
        playerEvents.dispatchEvent(PlayerErrorEvent(Date(), ValsaFenException(ErrorCode.MEDIA_LOAD_ERROR, "failed")))
        // A second recorded source means the integration moved to another endpoint.
        await { given.size == 2 }
        // sourcechange events are filtered out, so the check covers only the integration's own
        // steps.
        assertEquals(listOf("distributionloadstart", "endpointloaded", "intenttofallback", "endpointloaded"), events.filter { it != "sourcechange" })
    }

    @Test fun endpointByPriorityThenWeight() {
        file("a.m3u8", "#EXTM3U"); file("b.json", "{}")
        // Priority 1 is chosen over 2. Within priority 1 the weight-3 endpoint wins over the
        // weight-0 one, and its hespSrc is used rather than its hlsSrc.
        channel("ch", """{"hlsSrc":"{origin}/a.m3u8","weight":1,"priority":2}""",
            """{"hlsSrc":"{origin}/a.m3u8","weight":0,"priority":1}""",
            """{"hespSrc":"{origin}/b.json","hlsSrc":"{origin}/a.m3u8","weight":3,"priority":1}""")
        play("ch") { given.isNotEmpty() }
        assertEquals(listOf("distributionloadstart", "endpointloaded"), events.filter { it != "sourcechange" })
        assertEquals("${server.origin}/b.json", given.last()!!.sources[0].src)
        assertEquals(SourceType.HESP, given.last()!!.sources[0].type)
    }

    @Test fun failingEndpointFallsBackToTheNext() {
        file("c.m3u8", "#EXTM3U")
        // gone.json is never written, so the HESP endpoint fails and the priority-2 HLS endpoint
        // is used.
        channel("ch", """{"hespSrc":"{origin}/gone.json","weight":1,"priority":1}""",
            """{"hlsSrc":"{origin}/c.m3u8","weight":1,"priority":2}""")
        play("ch") { given.isNotEmpty() }
        assertEquals(listOf("distributionloadstart", "intenttofallback", "endpointloaded"), events.filter { it != "sourcechange" })
        assertEquals("${server.origin}/c.m3u8", given.last()!!.sources[0].src)
        assertEquals(SourceType.HLS, given.last()!!.sources[0].type)
    }

    @Test fun offlineLockedDeletedAndMissingDistributions() {
        // The only endpoint's playlist is never written, and the test expects the integration to
        // report distributionoffline.
        channel("off", """{"hlsSrc":"{origin}/none.m3u8","weight":1,"priority":1}""")
        play("off") { "distributionoffline" in events }
        file("locked.json", """{"id":"locked","accountLocked":true}""")
        file("deleted.json", """{"id":"deleted","deleted":true}""")
        // Each id adds one error. Waiting until the count equals its position plus one makes each
        // play wait for its own error before the next starts.
        for (id in listOf("locked", "deleted", "missing")) play(id) { errors.size == listOf("locked", "deleted", "missing").indexOf(id) + 1 }
        assertEquals(listOf("This account has been locked", "The distribution got deleted", "The distribution could not be found"), errors)
    }

    @Test fun preloadFetchesDistributionsAhead() {
        channel("one"); channel("two")
        // preloadPublications returns the distributions in the order the ids were given.
        val distributions = runBlocking { integration.preloadPublications(listOf("one", "two")) }
        assertEquals(listOf("one", "two"), distributions.map { it.id })
        // A set is compared because the two fetches may reach the server in either order.
        assertEquals(setOf("/distributions/one", "/distributions/two"), setOf(server.next(1000), server.next(1000)))
    }
}
