/*
 * Decides how many times, and after what delay, media3 retries failed loads, building on
 * DefaultLoadErrorHandlingPolicy. Retry counts for media and manifest loads come from the
 * configured maxRetries, with base-policy counts as fallback. Delays double from minimumBackOff
 * and are capped at maximumBackOff, using the NetworkConfigurations defaults when no configuration
 * is given. A text track that exhausts its retries is handed to the player's errorTextTrack
 * instead of being retried.
 */
package com.valsafen.android.internal.upstream

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import kotlin.math.pow

class NetworkRetryPolicy(
    private val player: Media3ContentPlayer? = null,
    networkConfiguration: NetworkConfiguration? = null
) :
    DefaultLoadErrorHandlingPolicy() {

    /**
     * Null means no configured limit, so the base policy's retry counts apply.
     */
    private val maxRetries: Int? = networkConfiguration?.maxRetries

    /**
     * These bounds clamp every delay. With a minimum of 500 ms and a maximum of 4000 ms, errors
     * one to five wait 500, 1000, 2000, 4000 and 4000 ms.
     */
    private val minimumBackOff: Long = networkConfiguration?.minimumBackOff ?: NetworkConfigurations.getDefaultNetworkConfiguration().minimumBackOff
    private val maximumBackOff: Long = networkConfiguration?.maximumBackOff ?: NetworkConfigurations.getDefaultNetworkConfiguration().maximumBackOff

    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
        // Retry counts per media3 data type
        return when (dataType) {
            C.DATA_TYPE_MEDIA,
            C.DATA_TYPE_MEDIA_INITIALIZATION,
            C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE -> maxRetries ?: super.getMinimumLoadableRetryCount(dataType)
            // For manifests, Int.MAX_VALUE is treated like an unset limit and falls back to the
            // default count, so a manifest is never retried without end.
            C.DATA_TYPE_MANIFEST -> maxRetries?.takeIf { it != Int.MAX_VALUE } ?: DEFAULT_MIN_LOADABLE_RETRY_COUNT
            else -> DEFAULT_MIN_LOADABLE_RETRY_COUNT
        }
    }

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorInfo): Long {
        val superDelay = super.getRetryDelayMsFor(loadErrorInfo)
        // When the base policy declines to retry, that decision stands, and no back-off is
        // computed.
        if (superDelay == C.TIME_UNSET) return C.TIME_UNSET

        val mediaLoadData = loadErrorInfo.mediaLoadData
        val trackType = mediaLoadData.trackType
        val errorCount = loadErrorInfo.errorCount
        // A text track that keeps failing is reported to the player instead of being retried
        if (trackType == C.TRACK_TYPE_TEXT && errorCount >= getMinimumLoadableRetryCount(mediaLoadData.dataType)) {
            val textTrack = mediaLoadData.trackFormat
            if (textTrack != null) {
                player?.errorTextTrack(textTrack)
            }
            return C.TIME_UNSET
        }

        // Double the retry, starting from the first error
        // A double product saturates rather than overflowing, so many errors stay at the maximum
        return (minimumBackOff * 2.0.pow(errorCount - 1)).toLong().coerceIn(minimumBackOff, maximumBackOff)
    }

    /**
     * Empty override, so nothing is done when a load task concludes.
     */
    override fun onLoadTaskConcluded(loadTaskId: Long) {}
}
