/*
 * Releases the wrapped DownloadHelper when a cancellation handler fires, ignoring the cause.
 */
package com.valsafen.android.internal.cache.media3

import androidx.media3.exoplayer.offline.DownloadHelper

internal class PrepareCancelHandler(private val helper: DownloadHelper) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        helper.release()
    }
}
