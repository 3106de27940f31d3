package com.valsafen.android.internal.cache.media3

import androidx.media3.exoplayer.offline.DownloadHelper
import kotlinx.coroutines.suspendCancellableCoroutine

// Suspends until the helper is prepared; the helper is released if the caller is cancelled.
internal suspend fun DownloadHelper.prepareAsync(): Boolean = suspendCancellableCoroutine {
    val callback = PrepareResultListener(it)
    prepare(callback)
    // Cancellation releases the helper, even while preparation is still running.
    it.invokeOnCancellation(PrepareCancelHandler(this))
}
