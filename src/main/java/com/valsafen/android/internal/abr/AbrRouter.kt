package com.valsafen.android.internal.abr

import com.valsafen.android.api.abr.Abr

/**
 * The Abr a routing player hands out: every call goes to the Abr of its current player.
 */
internal class AbrRouter(private var currentContext: Abr) : Abr {
    override var targetBuffer: Int
        get() = currentContext.targetBuffer
        set(value) {
            currentContext.targetBuffer = value
        }

    override var abrStrategy
        get() = currentContext.abrStrategy
        set(value) {
            currentContext.abrStrategy = value
        }

    fun setCurrentContext(abr: Abr) {
        currentContext = abr
    }
}
