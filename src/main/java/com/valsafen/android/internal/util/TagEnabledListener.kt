package com.valsafen.android.internal.util

/**
 * Told when a log tag is switched on or off.
 */
interface TagEnabledListener {
    fun onTagEnabled(tag: String)
    fun onTagDisabled(tag: String)
}
