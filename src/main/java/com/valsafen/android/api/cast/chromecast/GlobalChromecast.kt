package com.valsafen.android.api.cast.chromecast

/**
 * The cast session of the application.
 */
interface GlobalChromecast {
    /** Lets the user pick a receiver and starts a session with it. */
    fun startSession()

    fun stopSession()
}
