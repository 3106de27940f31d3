/*
 * Checks that LatencyManagerImpl speeds playback up when it is further behind live than the 3 s
 * target and slows it down when closer, staying within the configured speed bounds of 0.9 to 1.1.
 */
package com.valsafen.android.internal.latency

import androidx.media3.common.MediaItem
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LatencyManagerImplTest {
    /**
     * A new manager on each call keeps one measurement from affecting the next.
     */
    private fun speedAt(liveOffsetMs: Long): Float {
        val manager = LatencyManagerImpl()
        manager.setLiveConfiguration(
            MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(3000).setMinOffsetMs(2000).setMaxOffsetMs(6000)
                .setMinPlaybackSpeed(0.9f).setMaxPlaybackSpeed(1.1f).build()
        )
        // The offset is passed in microseconds, so 5500 ms becomes 5 500 000 µs.
        return manager.getAdjustedPlaybackSpeed(liveOffsetMs * 1000, 10_000_000)
    }

    @Test
    fun playbackRateMovesTheLiveOffsetTowardsTheTarget() {
        val behind = speedAt(5500)
        val ahead = speedAt(2200)
        assertTrue("$behind", behind > 1f && behind <= 1.1f)
        assertTrue("$ahead", ahead < 1f && ahead >= 0.9f)
    }
}
