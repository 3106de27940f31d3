/*
 * Clears a Surface on the caller's thread. If SurfaceClearer reports failure, it tries once more
 * after 50 ms on the main thread, and the retry's result is ignored.
 */
package com.valsafen.android.internal.view

import android.os.Handler
import android.os.Looper
import android.view.Surface

internal class SurfaceCleaner(
    private val surfaceClearer: SurfaceClearer = SurfaceClearer(),
    private val mainThreadHandler: Handler = Handler(Looper.getMainLooper()),
) {
    fun clean(surface: Surface) {
        if (!surfaceClearer.clear(surface)) {
            // First attempt to clean the surface failed, retry.
            mainThreadHandler.postDelayed({ surfaceClearer.clear(surface) }, 50)
        }
    }
}
