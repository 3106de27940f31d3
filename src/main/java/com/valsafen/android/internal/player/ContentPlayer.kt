package com.valsafen.android.internal.player

import android.view.Surface
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.event.EventDispatcherWithAll
import com.valsafen.android.internal.player.track.mediatrack.list.AudioTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.VideoTrackList
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackList
import com.valsafen.android.api.event.player.PlayerEvent

/**
 * Player content layer: track lists, rendering, integrations and preloading on top of
 * BasicContentPlayer, and it dispatches PlayerEvent.
 */
interface ContentPlayer: BasicContentPlayer, EventDispatcherWithAll<PlayerEvent> {

    val audioTracks: AudioTrackList

    val videoTracks: VideoTrackList

    val textTracks: TextTrackList

    /**
     * View used for rendering.
     */
    var renderingTarget: RenderingTarget

    /**
     * Check the player has been invalidated or not.
     */
    val isInvalid: Boolean

    /**
     * Add an integration to the player.
     * @param integration The integration to use.
     */
    fun addIntegration(integration: Integration)

    /**
     * Both implementations here return null, so integrations are never looked up at this layer.
     */
    fun getIntegration(integrationType: IntegrationType): Integration?

    /**
     * Preloads a source.
     * @param source The source to be preloaded.
     */
    fun preloadSource(source: SourceDescription, config: ValsaFenConfig)

    /**
     * Remove an integration from the player.
     * @param integration The integration to remove.
     */
    fun removeIntegration(integration: Integration)

    /**
     * DelegatingContentPlayer forwards the surface to its views holder. AbstractContentPlayer
     * throws, because this must be handled above it.
     */
    fun setCustomSurface(surface: Surface?, width: Int, height: Int)

    /**
     * Switches to the previously preloaded source.
     */
    fun switchToPreloaded()

    /**
     * Invalidate the player with a specific exception.
     */
    fun invalidatePlayer(exception: ValsaFenException)
}
