/*
 * Pairs an index number with an optional offset, built from emsg init data.
 */
package com.valsafen.android.internal.hesp

data class HspcIndex(val number: Long, val offset: Long?) {
    companion object {
        fun from(emsgInitData: HespEmsgInitData): HspcIndex {
            return HspcIndex(
                number = emsgInitData.index,
                offset = emsgInitData.offset
            )
        }
    }
}
