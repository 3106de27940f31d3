/*
 * Exercises ContentPlayerIntegrationManager's bookkeeping. Integrations are listed in priority
 * order, and adding a second one of a type destroys and replaces the first. Routable integrations
 * are chained so that each routes to the next one and the last routes to the base player. A second
 * test checks that setting a new source clears the error message left by a dispatched error event.
 * Routable gives a THEO_LIVE integration that can join the chain without any real setup.
 */
package com.valsafen.android.internal.integration

import android.widget.FrameLayout
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.ads.AdsController
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerRegistry
import com.valsafen.android.internal.player.DummyContentPlayer
import com.valsafen.android.internal.player.DvrIntegration
import com.valsafen.android.internal.player.RoutingPlayer
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ContentPlayerIntegrationManagerTest {
    /** A routable integration in the form DvrIntegration has: a routing player over its backing player. */
    private class Routable(override val type: IntegrationType) : RoutingPlayer(DummyContentPlayer()), RoutableIntegration {
        /**
         * The manager assigns backingPlayer when it relinks the chain, and the setter swaps the
         * routed player so that later calls reach the new one.
         */
        override var backingPlayer: ContentPlayer = player
            set(value) {
                field = value
                swapPlayer(value)
            }
        /**
         * The integration is itself the player that the manager or a predecessor routes to.
         */
        override val contentPlayer: ContentPlayer get() = this
        override fun setup() {}
    }

    @Test
    fun integrationsAreAddedReplacedRemovedAndRoutedByPriority() {
        val context = RuntimeEnvironment.getApplication()
        val network = NetworkClient(context, null)
        val lifecycleManager = LifecycleManager(context)
        val registry = ContentPlayerRegistry()
        val base = DummyContentPlayer()
        val manager = ContentPlayerIntegrationManager(base, lifecycleManager, AdsController(), registry)
        val dvr = DvrIntegration(PlayerRenderingManager(context, network, FrameLayout(context)), network, lifecycleManager, context, registry)
        val live = Routable(IntegrationType.THEO_LIVE)
        // This analytics integration is not routable, so it appears in the priority list but never
        // in the player chain.
        val analytics = object : Integration { override val type = IntegrationType.ANALYTICS }

        manager.addIntegration(dvr)
        manager.addIntegration(analytics)
        manager.addIntegration(live)
        // The expected order live, analytics, dvr differs from the insertion order dvr, analytics,
        // live, so the list is ordered by type.
        assertEquals(listOf(live, analytics, dvr), manager.integrations)
        // After the three adds, the chain runs manager → live → dvr → base.
        assertSame(live, manager.player)
        assertSame(dvr, live.backingPlayer)
        assertSame(base, dvr.backingPlayer)

        val newLive = Routable(IntegrationType.THEO_LIVE)
        manager.addIntegration(newLive)
        // Adding another THEO_LIVE integration destroys the instance it replaces.
        assertTrue(live.isDestroyed)
        assertSame(newLive, manager.getIntegration(IntegrationType.THEO_LIVE))
        // Only the routing integrations are listed here, and dvr keeps its place behind the new
        // live integration.
        assertEquals(listOf(newLive, dvr), manager.routableIntegrations)
        assertSame(dvr, newLive.backingPlayer)

        manager.removeIntegration(dvr)
        assertNull(manager.getIntegration(IntegrationType.DVR))
        // Once dvr is removed, its predecessor is relinked straight to the base player.
        assertSame(base, newLive.backingPlayer)
        manager.play()
        // play on the manager travels through the remaining live integration to the base player.
        assertFalse(base.isPaused)
        manager.removeIntegration(newLive)
        // With no routable integration left, the manager's player is the base itself.
        assertSame(base, manager.player)
    }

    @Test
    fun newSourceClearsTheDispatchedError() {
        val manager = ContentPlayerIntegrationManager(DummyContentPlayer(), LifecycleManager(RuntimeEnvironment.getApplication()), AdsController(), ContentPlayerRegistry())
        // The stored error is the exception's message text.
        manager.dispatchErrorEvent(PlayerErrorEvent(Date(), ValsaFenException(ErrorCode.MEDIA_LOAD_ERROR, "ad failed")))
        assertEquals("ad failed", manager.error)
        // Setting a new source resets the stored message to null.
        manager.setSource(SourceDescription(listOf(TypedSource("http://127.0.0.1:9/clip.wav"))), ValsaFenConfig.Builder().build(), null)
        assertNull(manager.error)
    }
}
