/*
 * Runs the given block with the events listener as its receiver.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.internal.cache.SourceCacher

private fun SourceCacher.EventsListener.NotifyBlockRunner(block: SourceCacher.EventsListener.() -> Unit) {
    block()
}
