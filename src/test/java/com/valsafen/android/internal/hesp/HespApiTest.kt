/*
 * Checks that ForwardingHespApi passes goLive, isLive and its event listeners to whichever HESP
 * API is set as currentContext, and stops relaying events from a context once another one replaces
 * it. Under Robolectric, a real Media3ContentPlayer supplies a context that goes live, and the
 * test destroys both the forwarding API and the player at the end.
 */
package com.valsafen.android.internal.hesp

import android.widget.FrameLayout
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HespApiTest {
    @Test
    fun goLiveAndListenersFollowTheCurrentPlayer() {
        val context = RuntimeEnvironment.getApplication()
        val config = ValsaFenConfig.Builder().build()
        val network = NetworkClient(context, config.network)
        val player = Media3ContentPlayer.Media3ContentPlayerFactory.createPlayer(
            context, PlayerRenderingManager(context, network, FrameLayout(context)), config, LifecycleManager(context), network
        ) as Media3ContentPlayer
        // Listener calls are recorded by name, so the order and count of forwarded events can be
        // compared as a single list.
        val events = mutableListOf<String>()
        val api = ForwardingHespApi(NoOpHespApi())
        api.addEventListener(object : HespApi.EventListener {
            override fun onGoLive() { events += "goLive" }
            override fun onLatencyRecoverySeek() { events += "recovery" }
        })
        // Without a HESP-capable player nothing is live and goLive does nothing.
        api.goLive()
        assertFalse(api.isLive)

        // After this switch the next goLive reaches the player's HESP API, and the listener
        // records its event exactly once.
        api.currentContext = player.hespApi
        api.goLive()
        assertTrue(api.isLive)
        assertEquals(listOf("goLive"), events)

        // Back to no player: the former one no longer reaches the listeners.
        api.currentContext = NoOpHespApi()
        // Calling goLive on the detached player directly shows that the forwarding listener no
        // longer hears it, so the list stays at one entry.
        player.hespApi.goLive()
        assertEquals(listOf("goLive"), events)
        api.destroy()
        player.destroy(null)
    }
}
