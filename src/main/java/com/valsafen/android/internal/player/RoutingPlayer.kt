/*
 * Forwarding player whose underlying content player can be replaced at runtime, while callers keep
 * the same track list, HESP, ABR and latency manager objects. Each of these is a router that
 * swapPlayer repoints at the new player's component. swapPlayer snapshots the old player, moves
 * event forwarding, updates the routers, runs the callback, then dispatches change events that
 * compare the snapshot to the new player.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.internal.abr.AbrRouter
import com.valsafen.android.internal.hesp.ForwardingHespApi
import com.valsafen.android.internal.latency.LatencyManagerRouter
import com.valsafen.android.internal.player.track.mediatrack.list.AudioTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.AudioTracksRouter
import com.valsafen.android.internal.player.track.mediatrack.list.VideoTrackList
import com.valsafen.android.internal.player.track.mediatrack.list.VideoTracksRouter
import com.valsafen.android.internal.player.track.texttrack.list.ForwardingTextTrackList
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackList
import com.valsafen.android.internal.util.ResultCallback

open class RoutingPlayer(
        player: ContentPlayer,
        forwardEvents: Boolean = true
) : ForwardingContentPlayer(player, forwardEvents) {

    /**
     * Each router starts out wrapped around the first player's component and is repointed in
     * swapPlayer.
     */
    private val audioTracksRouter = AudioTracksRouter(player.audioTracks)
    private val videoTracksRouter = VideoTracksRouter(player.videoTracks)
    private val textTracksRouter = ForwardingTextTrackList(player.textTracks)
    private val hespApiRouter = ForwardingHespApi(player.hespApi)
    private val abrRouter = AbrRouter(player.abr)
    private val latencyManagerRouter = LatencyManagerRouter(player.latencyManager)
    /**
     * The overrides expose the routers rather than the player's lists, so references that callers
     * hold stay the same object across swaps.
     */
    override val audioTracks: AudioTrackList = audioTracksRouter
    override val videoTracks: VideoTrackList = videoTracksRouter
    override val textTracks: TextTrackList = textTracksRouter

    override fun getHespApi(): HespApi = hespApiRouter

    override fun getAbr(): Abr = abrRouter

    override fun getLatencyManager(): LatencyManager = latencyManagerRouter

    /**
     * The track and HESP routers are destroyed before the parent's destroy runs.
     */
    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void?>?) {
        audioTracksRouter.destroy()
        videoTracksRouter.destroy()
        textTracksRouter.destroy()
        hespApiRouter.destroy()
        super.destroy(detachOnly, callback)
    }

    fun swapPlayer(newPlayer: ContentPlayer, swapCallback: () -> Unit = {}) {
        checkNotDestroyed()
        val oldPlayer = player
        // Swapping in the same instance does nothing: no snapshot, no listener changes and no
        // events.
        if (oldPlayer !== newPlayer) {
            // Taken before player is reassigned, because afterwards player refers to newPlayer.
            val playerState = capturePlayerState(oldPlayer)
            if (forwardEvents) {
                // stop forwarding the old player's events
                oldPlayer.removeAllEventListener(forwardPlayerEvent)
            }
            player = newPlayer

            // Update routers
            audioTracksRouter.setCurrentContext(newPlayer.audioTracks)
            videoTracksRouter.setCurrentContext(newPlayer.videoTracks)
            textTracksRouter.currentContext = newPlayer.textTracks
            hespApiRouter.currentContext = newPlayer.hespApi
            abrRouter.setCurrentContext(newPlayer.abr)
            latencyManagerRouter.setCurrentContext(newPlayer.latencyManager)

            // swap callback
            swapCallback()

            // apply state and dispatch change events after swapping context
            applyPlayerState(newPlayer, playerState, this@RoutingPlayer)
            // The listener is attached only after the synthetic change events above have been
            // dispatched on this player, so those come before any event forwarded from newPlayer.
            if (forwardEvents) {
                // forward the new player's events
                newPlayer.addAllEventListener(forwardPlayerEvent)
            }
        }
    }

    /**
     * Kotlin default arguments are not visible from Java without JvmOverloads, so a Java caller
     * must pass a callback to swapPlayer; unit supplies the no-op one.
     */
    companion object {
        /**
         * The swap callback that does nothing, swapPlayer's default.
         */
        @JvmStatic
        fun unit(): () -> Unit = {}
    }
}
