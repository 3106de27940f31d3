/*
 * Checks Clock.create against a local HESP time server. With an offset applied on the server, the
 * resulting serverOffset must turn elapsedRealtime into the server's wall time within one second.
 * A server that cannot be reached must make creation throw IOException.
 */
package com.valsafen.android.internal.hesp

import android.os.SystemClock
import com.valsafen.android.standin.HespServerStandIn
import java.io.File
import java.io.IOException
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClockTest {
    @Test
    fun syncsToTheTimeServer() {
        HespServerStandIn(File(javaClass.getResource("/hesp")!!.toURI())).use { server ->
            server.timeOffsetMillis = 3_600_000
            val clock = runBlocking { Clock.create("${server.origin}/time") }
            // The clock is destroyed before the check, but serverOffset is still read afterwards.
            clock.destroy()
            // Local clock minus the offset is the server's time.
            val serverNow = SystemClock.elapsedRealtime() - clock.serverOffset.inWholeMilliseconds
            val expected = System.currentTimeMillis() + 3_600_000
            // The one-second tolerance absorbs request latency and the gap between the two
            // readings.
            assertTrue("$serverNow vs $expected", abs(serverNow - expected) < 1_000)
        }
    }

    @Test(expected = IOException::class)
    fun unreachableTimeServerFailsCreation() {
        // use closes the server before its origin is used, leaving an address with nothing
        // listening.
        val origin = HespServerStandIn(File(".")).use { it.origin }
        runBlocking { Clock.create("$origin/time") }
    }
}
