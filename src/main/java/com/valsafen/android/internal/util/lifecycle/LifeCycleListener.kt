package com.valsafen.android.internal.util.lifecycle

/**
 * Told when the application moves between foreground and background.
 */
interface LifeCycleListener {
    fun onEnterBackground()
    fun onEnterForeground()
}
