/*
 * On each invocation, calls onProgress on the wrapped listener once; the coroutine scope argument
 * is ignored.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.internal.cache.SourceCacher
import kotlinx.coroutines.CoroutineScope

class ProgressNotifier(private val listener: SourceCacher.EventsListener)
{
    @Suppress("unused")
    suspend operator fun invoke(scope: CoroutineScope)
    {
        listener.onProgress()
    }
}
