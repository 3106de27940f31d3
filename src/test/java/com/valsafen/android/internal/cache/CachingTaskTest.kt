/*
 * Runs caching tasks end to end against a local HttpServer and media3's download cache. Each test
 * creates tasks through the shared cache of ValsaFenGlobal and starts them. It then calls
 * waitUntil, which hands pending service start requests to one CacheService instance and advances
 * the main looper until a status is reached. Results come from the task's own fields, from the
 * STATE_CHANGE, PROGRESS and ERROR listeners, and from the bytes media3 holds for a URL. URLs get
 * a random path segment per test instance, and the gate latch can hold the second HLS segment so a
 * task is caught while loading.
 */
package com.valsafen.android.internal.cache

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.media3.common.C
import com.sun.net.httpserver.HttpServer
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.cache.CachingTaskStatus.DONE
import com.valsafen.android.api.cache.CachingTaskStatus.ERROR
import com.valsafen.android.api.cache.CachingTaskStatus.IDLE
import com.valsafen.android.api.cache.CachingTaskStatus.LOADING
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.cache.media3.DownloadManagerProvider
import com.valsafen.android.internal.env.Environment
import com.valsafen.android.internal.event.cache.task.CachingTaskEventTypes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Date
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Caching tasks over the tiny sources of src/test/resources/media, served from 127.0.0.1; cache/vod.m3u8 has
 * a second segment that HLS preparation does not load, so the download itself has something to fetch.
 */
@RunWith(RobolectricTestRunner::class)
class CachingTaskTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port, which url() reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The second segment waits while it is closed, so a task can be caught loading. */
    @Volatile private var gate = CountDownLatch(0)
    private val service by lazy { Robolectric.buildService(CacheService::class.java).create() }

    @Before
    fun serve() {
        server.createContext("/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            // Only requests with a query, such as seg1.m4s?2, wait on the gate; with its count at
            // 0 await returns at once, and after 20 s the request is served anyway.
            if (exchange.requestURI.query != null) gate.await(20, TimeUnit.SECONDS)
            val body = (CachingTaskTest::class.java.getResourceAsStream("/cache/$name")
                ?: CachingTaskTest::class.java.getResourceAsStream("/media/$name"))!!.readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
        // media3 downloads wait for a validated network, which Robolectric's network lacks.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun stop() = server.stop(0)

    /** A path of its own per test, so no test finds another's files in the shared media3 cache (ports are reused). */
    private val run = UUID.randomUUID()

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$run/$path"

    /**
     * Defaults to caching all of the source (100%) with an expiry a minute ahead; the cast lets
     * the tests read CachingTaskImpl directly.
     */
    private fun createTask(path: String, amount: String = "100%", expirationDate: Date = Date(System.currentTimeMillis() + 60_000)) =
        ValsaFenGlobal.getSharedInstance(app).cache.createTask(
            SourceDescription(listOf(TypedSource(url(path)))), CachingParameters(amount, expirationDate = expirationDate)
        ) as CachingTaskImpl

    /**
     * Counts the bytes from position 0 to the end held under the full URL, query included, so
     * seg1.m4s?2 is looked up under exactly that string.
     */
    private fun cachedBytes(path: String) = DownloadManagerProvider.getCache(app).getCachedBytes(url(path), 0, C.LENGTH_UNSET.toLong())

    /**
     * Called before start, so the listener sees each change from the first LOADING on.
     */
    private fun statuses(task: CachingTaskImpl) = mutableListOf<CachingTaskStatus>().also { statuses ->
        task.addEventListener(CachingTaskEventTypes.STATE_CHANGE) { statuses += it.status }
    }

    /** Runs what the tasks hand to the CacheService and the main looper (the clock moves on with it). */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            while (true) {
                // Each pending started-service intent goes to the one service instance; the break
                // inside the elvis leaves this inner loop once the queue is empty.
                service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 1)
            }
            // Advancing the looper clock by 100 ms lets delayed posts run, and the sleep gives the
            // server and download threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun hlsTaskCachesItsAmountWithProgressAndStatusEvents() {
        // Held until loading shows: the paused download's event reads the live progress, so a download
        // finished before the main looper runs it would read as DONE first.
        gate = CountDownLatch(1)
        val task = createTask("hls/vod.m3u8")
        val statuses = statuses(task)
        var progressEvents = 0
        task.addEventListener(CachingTaskEventTypes.PROGRESS) { progressEvents++ }

        task.start()
        waitUntil { task.status == LOADING }
        gate.countDown()
        waitUntil { task.status == DONE }

        assertEquals(listOf(LOADING, DONE), statuses)
        assertTrue(progressEvents > 0)
        assertEquals(1.0, task.percentageCached, 0.0)
        assertEquals(4.096, task.duration, 0.001)
        // 168 bytes under the second segment's URL show that the download itself fetched it.
        assertEquals(168L, cachedBytes("hls/seg1.m4s?2"))
        // The lower bound is 585 + 2 × 168 = 921 bytes.
        assertTrue(task.bytesCached >= 585 + 2 * 168)
    }

    @Test
    fun dashAndProgressiveMp4TasksEndDone() {
        // The amount has no percent sign, and the test then expects at least 2 seconds cached.
        val dash = createTask("dash/dash.mpd", amount = "2")
        val mp4 = createTask("mp4/init.mp4")
        dash.start()
        mp4.start()
        waitUntil { dash.status == DONE && mp4.status == DONE }

        assertTrue(dash.secondsCached >= 2)
        assertEquals(168L, cachedBytes("dash/seg1.m4s"))
        assertEquals(1.0, mp4.percentageCached, 0.0)
        assertEquals(585L, mp4.bytesCached)
        assertEquals(585L, cachedBytes("mp4/init.mp4"))
    }

    @Test
    fun pausedTaskResumesAndRemovedTaskLosesItsFiles() {
        gate = CountDownLatch(1)
        val task = createTask("hls/vod.m3u8")
        val statuses = statuses(task)
        task.start()
        waitUntil { task.status == LOADING }
        // Paused while the gate still holds the second segment, so the download cannot have
        // finished first.
        task.pause()
        waitUntil { task.status == IDLE }
        gate.countDown()
        task.start()
        waitUntil { task.status == DONE }
        assertEquals(listOf(LOADING, IDLE, LOADING, DONE), statuses)

        task.remove()
        // Removal frees the cached bytes later, so the test waits for them to reach zero.
        waitUntil { cachedBytes("hls/seg1.m4s?2") == 0L }
        assertFalse(ValsaFenGlobal.getSharedInstance(app).cache.tasks.contains(task))
    }

    @Test
    fun restartRestoresTasksAndExpiredOnesLoseTheirFiles() {
        val kept = createTask("hls/vod.m3u8")
        val expiring = createTask("dash/dash.mpd", expirationDate = Date(System.currentTimeMillis() + 2_000))
        kept.start()
        expiring.start()
        waitUntil { kept.status == DONE && expiring.status == DONE }
        // Sleeps until 100 ms past the expiry, and at least 500 ms: if 1.2 s of the 2 s are gone
        // it sleeps 900 ms, and if the expiry has already passed it sleeps 500 ms.
        Thread.sleep((expiring.parameters.expirationDate.time - System.currentTimeMillis() + 100).coerceAtLeast(500))

        // The cache starts again on the application's files (the process-wide instances keep the first test's).
        val restored = CacheImpl(Environment.singleTon.context).tasks.associateBy { it.id }
        assertTrue(restored.keys.containsAll(listOf(kept.id, expiring.id)))
        assertEquals(DONE, restored.getValue(kept.id).status)
        assertEquals(kept.bytesCached, restored.getValue(kept.id).bytesCached)
        // The expired task's segment goes, while the kept task's 168 bytes stay.
        waitUntil { cachedBytes("dash/seg1.m4s") == 0L }
        assertEquals(168L, cachedBytes("hls/seg1.m4s?2"))
    }

    @Test
    fun taskWhoseServerIsGoneEndsInError() {
        // Stopped before the task exists, so every request the task makes finds no server.
        server.stop(0)
        val task = createTask("hls/vod.m3u8")
        val errors = mutableListOf<CachingTaskError>()
        task.addEventListener(CachingTaskEventTypes.ERROR) { errors += it.error }
        task.start()
        waitUntil { task.status == ERROR }

        assertEquals(ErrorCode.SOURCE_INVALID, errors.first().code)
    }
}
