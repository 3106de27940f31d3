/*
 * Checks NetworkRetryPolicy's retry delays for growing error counts, its retry count for media
 * loads and its refusal to retry a text track that keeps failing.
 */
package com.valsafen.android.internal.upstream

import androidx.media3.common.C
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import com.valsafen.android.api.player.NetworkConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class NetworkRetryPolicyTest {
    @Test
    fun backOffGrowsBetweenMinimumAndMaximumAndStopsAfterMaxRetries() {
        val policy = NetworkRetryPolicy(null, NetworkConfiguration.Builder().maxRetries(4).minimumBackOff(1000).maximumBackOff(5000).build())
        // Builds a LoadErrorInfo in which only the track type and the error count vary.
        fun delay(trackType: Int, errorCount: Int) = policy.getRetryDelayMsFor(
            LoadErrorInfo(LoadEventInfo(0, androidx.media3.datasource.DataSpec(android.net.Uri.EMPTY), 0), MediaLoadData(C.DATA_TYPE_MEDIA, trackType, null, 0, null, 0, 0), IOException(), errorCount)
        )
        // The delay doubles from the 1000 ms minimum: 1000, 2000, 4000, then 8000 capped at the
        // 5000 ms maximum.
        assertEquals(listOf(1000L, 2000L, 4000L, 5000L), (1..4).map { delay(C.TRACK_TYPE_VIDEO, it) })
        assertEquals(4, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
        // A text track that keeps failing is given up on.
        assertEquals(C.TIME_UNSET, delay(C.TRACK_TYPE_TEXT, 4))
    }
}
