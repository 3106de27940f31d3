/*
 * Bridges DownloadHelper prepare callbacks into a suspended coroutine: success resumes it with
 * hasRemovedTracks, an IOException resumes it by throwing.
 */
package com.valsafen.android.internal.cache.media3

import androidx.media3.exoplayer.offline.DownloadHelper
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class PrepareResultListener(private val continuation: CancellableContinuation<Boolean>) :
    DownloadHelper.Callback {
    /**
     * A continuation may be resumed once, so use one instance per prepare call.
     */
    override fun onPrepared(helper: DownloadHelper, hasRemovedTracks: Boolean) {
        continuation.resume(hasRemovedTracks)
    }

    override fun onPrepareError(helper: DownloadHelper, e: IOException) {
        continuation.resumeWithException(e)
    }
}
