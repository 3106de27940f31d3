/*
 * Unit tests of NetworkConfiguration's builder. buildUpon must carry every setting into a new
 * builder, and a default build must leave maxRetries unset with its back-off bounds in order.
 */
package com.valsafen.android.api.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkConfigurationTest {

    @Test
    fun buildUponKeepsEverySettingButTheOneChanged() {
        val configuration = NetworkConfiguration.Builder()
            .maxRetries(5)
            .minimumBackOff(100)
            .maximumBackOff(1_000)
            .build()

        // Only useHttpEngine changes here; the three values set above must carry over.
        val changed = configuration.buildUpon().useHttpEngine(true).build()

        assertEquals(5, changed.maxRetries)
        assertEquals(100L, changed.minimumBackOff)
        assertEquals(1_000L, changed.maximumBackOff)
        assertTrue(changed.useHttpEngine)
    }

    @Test
    fun defaultsLeaveRetryCountsToThePlayerAndBackOffWithinBounds() {
        val configuration = NetworkConfiguration.Builder().build()

        assertNull(configuration.maxRetries)
        // The default minimum back-off is at least 1 and no more than the maximum.
        assertTrue(configuration.minimumBackOff in 1..configuration.maximumBackOff)
    }
}
