/*
 * Acts as a do-nothing Abr: the target buffer always reads 0, the strategy always reads the shared
 * default configuration, and writes are ignored.
 */
package com.valsafen.android.internal.player.invalid

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.abr.AbrStrategyConfiguration

class DummyAbr : Abr {
    override var targetBuffer: Int
        get() = 0
        set(value) {}

    override var abrStrategy: AbrStrategyConfiguration
        get() = dummyAbrStrategyConfiguration
        set(abrStrategyConfiguration) {}
}
