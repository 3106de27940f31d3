/*
 * Exposes HESP controls on a Media3 player and relays latency-recovery seeks from the latency
 * manager to registered listeners. Construction subscribes to the latency manager. Calling destroy
 * unsubscribes and drops every listener, so it belongs with the player's teardown.
 */
package com.valsafen.android.internal.hesp

import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.internal.latency.LatencyManagerImpl
import com.valsafen.android.internal.latency.Media3LatencyManagerEventListener
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import org.json.JSONObject

/**
 * Internal API for the HESP feature.
 */
class PlayerHespApi(
    private val player: Media3ContentPlayer,
    private val latencyManager: LatencyManagerImpl
) : HespApi {

    private val listeners: MutableList<HespApi.EventListener> = mutableListOf()

    /**
     * Passes each recovery seek to every listener, in the order they were added.
     */
    private val latencyManagerListener = object : Media3LatencyManagerEventListener {
        override fun onLatencyRecoverySeek() {
            for (listener in listeners) {
                listener.onLatencyRecoverySeek()
            }
        }
    }

    init {
        latencyManager.addEventListener(latencyManagerListener)
    }

    override fun addEventListener(eventListener: HespApi.EventListener) {
        listeners.add(eventListener)
    }

    fun destroy() {
        latencyManager.removeEventListener(latencyManagerListener)
        listeners.clear()
    }

    /**
     * Always null, so callers get no manifest here.
     */
    override fun getManifest(): JSONObject? = null

    override fun goLive() {
        // Listeners hear onGoLive only after this seek request has been issued.
        player.setCurrentTime(Double.POSITIVE_INFINITY)
        for (listener in listeners) {
            listener.onGoLive()
        }
    }

    override fun isLive(): Boolean = true

    override fun removeEventListener(eventListener: HespApi.EventListener) {
        listeners.remove(eventListener)
    }
}
