/*
 * Handles failures in the thumbnail adapter's coroutine scope by logging them when the tag is
 * enabled, and marks that adapter's track as errored.
 */
package com.valsafen.android.internal.track

import android.util.Log
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.internal.util.LoggerImpl
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class ThumbnailExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val adapter: ExoThumbnailTrackAdapter,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    /**
     * Logging depends on the tag being enabled, but the ERROR ready state is set on every failure.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (LoggerImpl.isTagEnabled("THEO_Media3")) {
            val message = "Error while parsing thumbnails: $exception"
            Log.e("THEO_Media3", message, exception)
            LoggerImpl.dispatchLog(Log.ERROR, "THEO_Media3", message)
        }
        adapter.track.readyState = TextTrackReadyState.ERROR
    }
}
