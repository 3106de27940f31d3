package com.valsafen.android.api.cast.chromecast

/**
 * Told when a player starts, stops, joins or leaves a cast session.
 */
interface ChromecastConnectionCallback {
    fun onStart()

    fun onStop()

    fun onJoin()

    fun onLeave()
}
