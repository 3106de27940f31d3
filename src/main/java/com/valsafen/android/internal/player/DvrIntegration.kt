/*
 * Presents a single content player that, whenever a source carries DVR settings, routes through a
 * LiveDvrPlayer built from the current backing player and a lazily created second
 * DelegatingContentPlayer. setSource picks the player to hand to swapPlayer before passing the
 * source to the superclass, and a source without DVR settings releases the DVR pair.
 * releaseDvrResources destroys that pair, moving any surface from the second player back to the
 * backing player first, and destroy runs it before the superclass destroy.
 */
package com.valsafen.android.internal.player

import android.content.Context

import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.integration.RoutableIntegration
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager

internal class DvrIntegration(private val viewsHolder: PlayerRenderingManager,
                     private val network: NetworkClient,
                     private val lifecycleManager: LifecycleManager,
                     private val context: Context,
                     private val contentPlayerRegistry: ContentPlayerRegistry
    ) : RoutingPlayer(DummyContentPlayer()), RoutableIntegration {
    override var backingPlayer : ContentPlayer = player
            set(value) {
                // The existing LiveDvrPlayer was built with the old backing player as its live
                // side, so replacing it underneath would leave the pair pointing at a stale
                // player.
                if (dvrPlayer != null) {
                    throw IllegalStateException("Cannot change backing player when already playing DVR stream.")
                }
                field = value
                swapPlayer(value)
            }

    private var secondBackingPlayer : ContentPlayer? = null
    private var dvrPlayer : LiveDvrPlayer? = null

    override val type: IntegrationType
        get() = IntegrationType.DVR;

    override val contentPlayer: ContentPlayer
        get() = this

    override fun setup() { }

    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void?>?) {
        releaseDvrResources()
        super.destroy(detachOnly, callback)
    }

    override fun setSource(
        source: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void?>?
    ) {
        if (source?.dvr != null) {
            // Consecutive DVR sources reuse the same pair, so the secondary player is created once
            // until releaseDvrResources clears it.
            if (dvrPlayer == null) {
                val secondary = DelegatingContentPlayer(context, viewsHolder, config, lifecycleManager, network, contentPlayerRegistry)
                secondBackingPlayer = secondary
                dvrPlayer = LiveDvrPlayer(backingPlayer, secondary)
            }

            swapPlayer(dvrPlayer!!)
        } else {
            // Routing switches back to the backing player before the DVR pair is destroyed, so the
            // destroyed player is no longer the routed one.
            swapPlayer(backingPlayer)
            releaseDvrResources()
        }
        super.setSource(source, config, callback)
    }


    fun releaseDvrResources() {
        // If second backing player created, release.
        dvrPlayer?.destroy(true, null)
        dvrPlayer = null

        if (secondBackingPlayer != null) {
            val surface = secondBackingPlayer?.surface
            // A surface still attached to the secondary is moved rather than dropped, so the main
            // player keeps rendering after the DVR pair is gone.
            if (surface != null) {
                // Move surface to main backing...
                secondBackingPlayer?.surface = null
                backingPlayer.surface = surface
            }
            secondBackingPlayer?.destroy(null)
        }
        secondBackingPlayer = null
    }

}
