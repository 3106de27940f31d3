package com.valsafen.android.internal.util

/**
 * Creates the helper that runs work on the main thread.
 */
object UtilFactory {
    @JvmStatic
    fun create(): ThreadHelper.ThreadUtil = ThreadHelper.createMainThreadUtil()
}
