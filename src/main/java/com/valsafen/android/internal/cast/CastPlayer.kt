/*
 * Moves playback between a local content player and a cast content player behind one routing
 * player, carrying the playback rate, the position and the chosen audio and text tracks across
 * each switch. switchToChromecastPlayer must run before switchToContent, because switchToContent
 * reads the castContentPlayer that the first call stores. On each switch the ADDTRACK listeners
 * move to the player taking over, so it can re-enable tracks that match the ones recorded from the
 * player being left. The overlay, routing and play-state changes wait for the source callbacks.
 */
package com.valsafen.android.internal.cast

import com.valsafen.android.api.event.track.mediatrack.audio.list.AddTrackEvent as AudioTrackEvent
import com.valsafen.android.api.event.track.texttrack.list.AddTrackEvent as TextTrackEvent
import android.widget.FrameLayout
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.track.mediatrack.audio.list.AudioTrackListEventTypes
import com.valsafen.android.api.event.track.texttrack.list.TextTrackListEventTypes
import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.cast.chromecast.ChromecastImpl
import com.valsafen.android.internal.cast.chromecast.InternalCastIntegration
import com.valsafen.android.internal.cast.chromecast.castIntegration
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.RoutingPlayer
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.ThreadHelper
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import strings.StringUtils

internal class CastPlayer @JvmOverloads constructor(
    private val basePlayer: ContentPlayer,
    castContainer: FrameLayout,
    private val config: ValsaFenConfig,
    private val lifecycleManager: LifecycleManager,
    private val onSourceSet: ResultCallback<Void?>,
    private val castOverlay: CastOverlay = CastOverlay(castContainer)
) : RoutingPlayer(basePlayer) {

    // cache the track for re-enabling when switching players
    private var lastActiveAudioTrack: MediaTrack<AudioQuality>? = null
    private var lastActiveTextTrack: TextTrack? = null
    /**
     * Holds the active cast integration, so cast integrations bypass the routing player's own
     * integration list.
     */
    private val chromecastImpl = ChromecastImpl()
    val cast = CastAdapter(chromecastImpl)
    /**
     * Re-shows a newly added text track when its label equals the recorded one and
     * StringUtils.matches accepts the languages; the mode change is posted one second later on the
     * main thread.
     */
    private val textTrackUpdate = EventListener<TextTrackEvent> { event ->
        val activeTrack = event.track
        if (activeTrack != null && lastActiveTextTrack != null && StringUtils.matches(activeTrack.language, lastActiveTextTrack!!.language)
            && activeTrack.label == lastActiveTextTrack!!.label) {
            runOnMainThreadDelayed { activeTrack.mode = TextTrackMode.SHOWING }
        }
    }
    /**
     * Audio counterpart of the text listener, enabled at once with no delay.
     */
    private val audioTrackUpdate = EventListener<AudioTrackEvent> { event ->
        val activeTrack = event.track
        if (activeTrack != null && lastActiveAudioTrack != null && StringUtils.matches(activeTrack.language, lastActiveAudioTrack!!.language)
            && activeTrack.label == lastActiveAudioTrack!!.label) {
            activeTrack.isEnabled = true
        }
    }

    override fun addIntegration(integration: Integration) {
        if (integration is InternalCastIntegration) {
            // The new integration is set up and installed before the old one is destroyed, so a
            // cast integration stays registered throughout.
            val oldCastIntegration = chromecastImpl.castIntegration
            integration.setup(this)
            chromecastImpl.castIntegration = integration
            oldCastIntegration?.destroy()
        } else {
            super.addIntegration(integration)
        }
    }

    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void?>?) {
        val int = chromecastImpl.castIntegration
        if (int != null) {
            // The field is cleared before destroy runs, so getIntegration(CAST) returns null while
            // and after the integration tears down.
            chromecastImpl.castIntegration = null
            int.destroy()
        }
        super.destroy(detachOnly, callback)
    }

    override fun getIntegration(integrationType: IntegrationType): Integration? {
        return if (integrationType == IntegrationType.CAST) {
            chromecastImpl.castIntegration
        } else {
            super.getIntegration(integrationType)
        }
    }

    override fun removeIntegration(integration: Integration) {
        // Cast integrations cannot be removed here; they are only replaced through addIntegration
        // or dropped by destroy.
        if (integration !is InternalCastIntegration) {
            super.removeIntegration(integration)
        } else {
            // ignore
        }
    }

    /**
     * Assigned by switchToChromecastPlayer; switchToContent before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var castContentPlayer: ContentPlayer

    fun switchToChromecastPlayer(castContentPlayer: ContentPlayer, callback: ResultCallback<Void?>?) {
        this.castContentPlayer = castContentPlayer

        // store active audio track
        val activeAudioTrack = basePlayer.audioTracks.find { it.isEnabled }
        lastActiveAudioTrack = activeAudioTrack

        // store active text track
        val activeTextTrack = basePlayer.textTracks.find { it.mode == TextTrackMode.SHOWING }
        lastActiveTextTrack = activeTextTrack

        // The listeners sit on the base player after a prior switchToContent; removing them stops
        // them reacting while the base player is reset.
        basePlayer.audioTracks.removeEventListener(AudioTrackListEventTypes.ADDTRACK, audioTrackUpdate)
        basePlayer.textTracks.removeEventListener(TextTrackListEventTypes.ADDTRACK, textTrackUpdate)
        castContentPlayer.audioTracks.addEventListener(AudioTrackListEventTypes.ADDTRACK, audioTrackUpdate)
        castContentPlayer.textTracks.addEventListener(TextTrackListEventTypes.ADDTRACK, textTrackUpdate)
        // Copied before the swap, so the cast player continues at the speed the viewer had, for
        // example 1.5.
        castContentPlayer.playbackRate = basePlayer.playbackRate
        swapPlayer(castContentPlayer)
        basePlayer.pause()
        // The base player is cleared after routing moves, and the overlay and callbacks only fire
        // once that reset completes.
        basePlayer.reset(onCastSourceSet(callback))
    }

    private fun onCastSourceSet(callback: ResultCallback<Void?>?) = ResultCallback<Void?> {
        onSourceSet.onResult(null)
        castOverlay.show()
        if (callback != null) {
            callback.onResult(null)
        }
    }

    /**
     * Resumes the base player only if the cast player was playing and the app is in the
     * foreground; otherwise it stays paused.
     */
    private fun syncBasePlayerPlayback(wasPaused: Boolean, callback: ResultCallback<Void?>?) = ResultCallback<Void?> {
        if (!wasPaused && !lifecycleManager.isInBackground) {
            basePlayer.play()
        } else {
            basePlayer.pause()
        }
        if (callback != null) {
            callback.onResult(null)
        }
    }

    private fun restoreBasePlayer(callback: ResultCallback<Void?>?) = ResultCallback<Void?> {
        // resume base player
        basePlayer.currentTime = castContentPlayer.currentTime
        basePlayer.playbackRate = castContentPlayer.playbackRate
        // Read before the swap back, so this is the paused state while the cast player is still
        // routed.
        val wasPaused = isPaused
        castOverlay.hide()
        swapPlayer(basePlayer)
        castContentPlayer.pause()
        // The cast player is paused and reset after routing returns, and the base play state is
        // set only when that reset finishes.
        castContentPlayer.reset(syncBasePlayerPlayback(wasPaused, callback))
    }

    fun switchToContent(sourceDescription: SourceDescription?, callback: ResultCallback<Void?>?) {
        // unregister track change listener
        castContentPlayer.audioTracks.removeEventListener(AudioTrackListEventTypes.ADDTRACK, audioTrackUpdate)
        castContentPlayer.textTracks.removeEventListener(TextTrackListEventTypes.ADDTRACK, textTrackUpdate)
        // Store active audio track
        val activeTrack = castContentPlayer.audioTracks.find { it.isEnabled }
        lastActiveAudioTrack = activeTrack
        // Store active text track
        val activeTextTrack = castContentPlayer.textTracks.find { it.mode == TextTrackMode.SHOWING }
        lastActiveTextTrack = activeTextTrack

        // set up basePlayer tracks
        basePlayer.audioTracks.addEventListener(AudioTrackListEventTypes.ADDTRACK, audioTrackUpdate)
        basePlayer.textTracks.addEventListener(TextTrackListEventTypes.ADDTRACK, textTrackUpdate)
        // Routing does not change until this source has been set on the base player and
        // restoreBasePlayer runs.
        basePlayer.setSource(sourceDescription, config, restoreBasePlayer(callback))
    }

    companion object {
        private fun runOnMainThreadDelayed(action: () -> Unit) {
            // The 1000 ms delay gives the newly added text track time before its mode is set to
            // SHOWING.
            ThreadHelper.createMainThreadUtil().postDelayed({ action() }, 1000L)
        }
    }
}
