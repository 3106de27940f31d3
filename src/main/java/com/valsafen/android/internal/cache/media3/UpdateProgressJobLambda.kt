/*
 * Runs the cacher's updateProgressLoop in the calling coroutine, returning only when that loop
 * returns.
 */
package com.valsafen.android.internal.cache.media3

import kotlinx.coroutines.CoroutineScope

internal class UpdateProgressJobLambda(
    private val exoSourceCacher: ExoSourceCacher
) {
    @Suppress("unused")
    suspend operator fun invoke(scope: CoroutineScope) {
        exoSourceCacher.updateProgressLoop()
    }
}
