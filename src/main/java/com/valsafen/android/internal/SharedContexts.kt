package com.valsafen.android.internal

import com.valsafen.android.internal.cast.CastPlayer
import java.util.concurrent.ConcurrentHashMap

/**
 * State shared by all ValsaFenViews of the process.
 */
internal object SharedContexts {
    private val valsafenViewSharedContext = ValsaFenViewSharedContext()

    @JvmStatic
    fun valsafenViewSharedContext(): ValsaFenViewSharedContext = valsafenViewSharedContext

    class ValsaFenViewSharedContext {
        /**
         * The CastPlayer of each live view, keyed by the view: a view adds itself when created
         * and removes itself when destroyed.
         */
        val castPlayersByView: MutableMap<Any, CastPlayer> = ConcurrentHashMap()
    }
}
