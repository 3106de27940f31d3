package com.valsafen.android.internal.hesp

import com.valsafen.android.api.hesp.HespApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HespApiTest {
    /** The HESP API of a player playing a HESP source. */
    private class LiveHespApi : HespApi {
        val listeners = mutableListOf<HespApi.EventListener>()
        override fun addEventListener(eventListener: HespApi.EventListener) { listeners += eventListener }
        override fun removeEventListener(eventListener: HespApi.EventListener) { listeners -= eventListener }
        override fun getManifest(): JSONObject? = null
        override fun goLive() = listeners.forEach { it.onGoLive() }
        override fun isLive() = true
    }

    @Test
    fun forwardsToTheCurrentContextAndKeepsListeners() {
        val events = mutableListOf<String>()
        val api = ForwardingHespApi(NoOpHespApi())
        api.addEventListener(object : HespApi.EventListener {
            override fun onGoLive() { events += "goLive" }
            override fun onLatencyRecoverySeek() { events += "recovery" }
        })
        // Without a HESP source nothing is live and goLive does nothing.
        api.goLive()
        assertFalse(api.isLive)

        val live = LiveHespApi()
        api.currentContext = live
        api.goLive()
        live.listeners.forEach { it.onLatencyRecoverySeek() }
        assertTrue(api.isLive)
        assertEquals(listOf("goLive", "recovery"), events)

        // Back to no HESP source: the former context no longer reaches the listeners.
        api.currentContext = NoOpHespApi()
        assertTrue(live.listeners.isEmpty())
        api.destroy()
    }
}
