/*
 * Loads a channel for a new source: it announces the load start, requests the distribution with
 * session headers, and applies channel parameters to networking. It then builds a CmcdProvider,
 * attaches player listeners and reports the source change. Only after all of that is the pending
 * callback resolved. Any failure other than cancellation clears the source description and
 * dispatches a channel-not-found error.
 */
package com.valsafen.android.internal.player

import android.util.Log
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.api.zalvinix.ZalviNixSource
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.event.player.SourceChangeEventImpl
import com.valsafen.android.internal.event.player.zalvinix.DistributionLoadStartEventImpl
import com.valsafen.android.internal.zalvinix.cmcd.CmcdProvider
import com.valsafen.android.internal.util.LoggerImpl
import java.util.Date
import java.util.concurrent.CancellationException

internal suspend fun ZalviNixIntegrationImpl.setSourceCoroutine(zalviNixSource: ZalviNixSource) {
    try {
        val channelId = zalviNixSource.src
        if (LoggerImpl.isTagEnabled("THEO_Live")) {
            Log.d("THEO_Live", "Distribution load start.")
            LoggerImpl.dispatchLog(Log.DEBUG, "THEO_Live", "Distribution load start.")
        }
        events.dispatchEvent(DistributionLoadStartEventImpl(channelId))
        if (LoggerImpl.isTagEnabled("THEO_Live")) {
            val loadingMessage = "Loading channel id: $channelId"
            Log.d("THEO_Live", loadingMessage)
            LoggerImpl.dispatchLog(Log.DEBUG, "THEO_Live", loadingMessage)
        }

        val sessionHeaders = getSessionHeadersForDiscoveryCall(
            sessionId = session.sessionId,
            externalSessionId = session.externalSessionId,
            userId = session.userId,
        )
        // Source headers come after session headers, so when both have the same key, the source's
        // value wins.
        val headers = zalviNixSource.headers?.let { sessionHeaders + it } ?: sessionHeaders
        val distribution = distributionService.getDistribution(channelId, headers)
        // Stored before awaiting, so setSourceOnceLive can await this same pending request instead
        // of fetching again.
        distributionEntry = distribution
        val channel = distribution.await()

        // Allow use of ModernHttpAndroid networking
        channel.parameters?.get("useModernHttpAndroid")?.let {
            // Keeps any existing network configuration and changes only its HTTP engine flag. The
            // parameter text is true only for "true" in any letter case; any other text gives
            // false.
            network.configuration = (network.configuration
                ?.buildUpon()
                ?: NetworkConfiguration.Builder())
                .useHttpEngine(it.toBoolean())
                .build()
        }
        cmcdProvider = CmcdProvider(
            player = playerProvider(),
            network = network,
            eventDispatcher = events,
            distribution = channel,
            session = session,
            lifecycleManager = lifecycleManager,
        )

        attachPlayerListeners()
        dispatchEvent(SourceChangeEventImpl(Date(), sourceDescription))

        // The callback is cleared after use, so it is resolved at most once per load.
        setSourceCallback?.onResult(null)
        setSourceCallback = null
    } catch (e: Exception) {
        // On cancellation it returns quietly, leaving the source description in place and
        // reporting no error.
        if (e is CancellationException) return
        // if we are here, then loading to a channel has failed
        applySourceDescription(null)
        // Falls back to a generic message when the exception has none.
        val errorMessage = e.message ?: "Error loading channel."
        if (LoggerImpl.isTagEnabled("THEO_Live")) {
            val logMessage = "Error: $errorMessage"
            Log.e("THEO_Live", logMessage)
            LoggerImpl.dispatchLog(Log.ERROR, "THEO_Live", logMessage)
        }
        val errorException = ValsaFenException(
            ErrorCode.THEO_LIVE_CHANNEL_NOT_FOUND, errorMessage
        )
        valsaFen.dispatchEvent(PlayerErrorEvent(Date(), errorException))
    }
}
