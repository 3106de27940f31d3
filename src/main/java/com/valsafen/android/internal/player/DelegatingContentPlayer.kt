/*
 * Routes player calls to a swappable ContentPlayer, starting with a DummyContentPlayer. setSource
 * and preloadSource pick a factory from the registry by source, falling back to the Media3
 * factory, and build a new player only when the factory changes or is FMP4. replacePlayer carries
 * the surface, aspect ratio, preload, playback rate, volume and mute state over to the new player.
 * invalidatePlayer swaps in an InvalidContentPlayer and dispatches a PlayerErrorEvent. Rendering
 * target, aspect ratio and custom surfaces go to the PlayerRenderingManager.
 */
package com.valsafen.android.internal.player

import android.content.Context
import android.view.Surface
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.invalid.InvalidContentPlayer
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager
import java.util.Date

internal class DelegatingContentPlayer(
    private val context: Context,
    private val viewsHolder: PlayerRenderingManager,
    private val config: ValsaFenConfig,
    private val lifecycleManager: LifecycleManager,
    private val network: NetworkClient,
    private val contentPlayerRegistry: ContentPlayerRegistry
) : RoutingPlayer(DummyContentPlayer()) {

    /**
     * Remembers which factory built the current player, so a source served by the same factory
     * reuses that player.
     */
    private var currentContentPlayerFactory: ContentPlayerFactory = DummyContentPlayer.DummyContentPlayerFactory

    override fun addIntegration(integration: Integration): Nothing = throwIntegrationsShouldBeHandledAboveBasePlayer()

    /**
     * Read from the rendering manager rather than from the routed player.
     */
    override fun getAspectRatio(): AspectRatio = viewsHolder.getAspectRatio()

    override fun setAspectRatio(aspectRatio: AspectRatio) {
        viewsHolder.setAspectRatio(aspectRatio)
        super.setAspectRatio(aspectRatio)
    }

    override var renderingTarget: RenderingTarget
        get() = viewsHolder.renderingTarget
        set(value) {
            // After invalidation, rendering target changes are silently ignored.
            if (isInvalid) {
                return
            }
            viewsHolder.setRenderingTarget(value)
        }

    override fun invalidatePlayer(exception: ValsaFenException) {
        // A second invalidation returns early, so only the first exception produces an error
        // event.
        if (isInvalid) {
            return
        }
        // No registered factory equals this one, so the next source that picks any real factory
        // rebuilds the player.
        currentContentPlayerFactory = InvalidContentPlayer.InvalidContentPlayerFactory
        val invalid = InvalidContentPlayer(
            context = context,
            exception = exception,
            viewsHolder
        )

        replacePlayer(invalid)
        dispatchEvent(PlayerErrorEvent(Date(), exception))
    }

    override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {
        // A factory is chosen only while the dummy is active; otherwise the existing player
        // preloads directly.
        if (player is DummyContentPlayer) {
            val factory =
                contentPlayerRegistry.getSupportedFactory(source) ?: Media3ContentPlayer.Media3ContentPlayerFactory
            // FMP4 players are rebuilt even when the factory is unchanged, while other types are
            // reused.
            if (factory != currentContentPlayerFactory || factory.contentPlayerType == ContentPlayerType.FMP4) { // Always recreate factory for FMP4
                currentContentPlayerFactory = factory
                replacePlayer(factory.createPlayer(context, viewsHolder, this.config, lifecycleManager, network))
            }
        }
        // The caller's config goes to preloading, whereas createPlayer always receives the config
        // given to the constructor.
        player.preloadSource(source, config)
    }

    override fun removeIntegration(integration: Integration): Nothing = throwIntegrationsShouldBeHandledAboveBasePlayer()

    override fun getIntegration(integrationType: IntegrationType): Integration? {
        return null
    }

    override fun reset(callback: ResultCallback<Void?>?) {
        // When the source changes, all old overlays should be removed
        viewsHolder.addShutter()
        // The shutter and overlay clearing run before super.reset, so both happen even when the
        // routed player's reset is asynchronous.
        viewsHolder.getOverlay().clear()
        super.reset(callback)
    }

    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        if (isInvalid) {
            return
        }
        viewsHolder.setCustomSurface(surface, width, height)
    }

    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void?>?) {
        // The new source is applied only inside reset's callback, so if reset never calls back,
        // the source is never set. The caller's callback is passed on to setSourceWithFactory, not
        // to reset.
        reset(callback = { setSourceWithFactory(source, config, callback) }) // Reset first to ensure the player is first reset to it's original state
    }

    private fun setSourceWithFactory(
        description: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void?>?
    ) {
        // A null description skips factory selection and passes null to the current player.
        if (description != null) {
            val factory = contentPlayerRegistry.getSupportedFactory(description)
                ?: Media3ContentPlayer.Media3ContentPlayerFactory
            if (factory != currentContentPlayerFactory || factory.contentPlayerType == ContentPlayerType.FMP4) { // Always recreate factory for FMP4
                currentContentPlayerFactory = factory
                replacePlayer(factory.createPlayer(context, viewsHolder, this.config, lifecycleManager, network))
            }
        }
        super.setSource(description, config, callback)
    }

    /**
     * The track lists are cleared and the old player's surface is nulled before the swap, so only
     * one player holds the surface at a time. The aspect ratio is copied before the old player is
     * destroyed; preload, rate, volume and mute are applied afterwards.
     */
    internal fun replacePlayer(player: ContentPlayer) {
        // Store current player properties
        val oldPlayer = this.player
        oldPlayer.let { it: BasicContentPlayer ->
            val mediaPlayerView = it.surface
            val mediaPlayerAspectRatio = it.aspectRatio
            val mediaPlayerPreload = it.preload
            val mediaPlayerPlaybackRate = it.playbackRate
            val mediaPlayerVolume = it.volume
            val mediaPlayerMuted = it.isMuted
            audioTracks.clear()
            videoTracks.clear()
            textTracks.clear()
            it.surface = null
            swapPlayer(player)
            player.surface = mediaPlayerView
            player.aspectRatio = mediaPlayerAspectRatio
            oldPlayer.destroy(null)
            player.preload = mediaPlayerPreload
            player.playbackRate = mediaPlayerPlaybackRate
            player.volume = mediaPlayerVolume
            player.isMuted = mediaPlayerMuted
        }
    }

    /**
     * No factory is chosen here, so the preloaded source plays in whichever player preloadSource
     * set up.
     */
    override fun switchToPreloaded() {
        player.switchToPreloaded()
    }
}

/**
 * Returning Nothing lets the integration overrides declare Nothing as their return type.
 */
private fun throwIntegrationsShouldBeHandledAboveBasePlayer(): Nothing {
    throw IllegalStateException("Integrations should be handled above the BasePlayer")
}
