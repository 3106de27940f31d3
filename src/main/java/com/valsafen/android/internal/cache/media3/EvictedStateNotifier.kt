/*
 * Moves the listener to the EVICTED caching task status through its state change callback.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.internal.cache.SourceCacher

internal fun SourceCacher.EventsListener.onEvicted() {
    onStateChange(CachingTaskStatus.EVICTED)
}
