/*
 * setup registers a session listener and, under AUTO, connects right away to a session already
 * running. connect builds a ChromecastContentPlayer for the session, loads the local source at the
 * local time with the local tracks, switches the CastPlayer to it, and reports CONNECTED once the
 * switch is done. exit reverses this: it fixes the receiver's time, drops the session and switches
 * back to local content. session, castContentPlayer and castSource are set together in connect
 * and, apart from castSource, cleared together in exit; updateState dispatches an event only on a
 * real change of state.
 */
package com.valsafen.android.internal.cast.chromecast

import android.content.Context
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.cast.chromecast.CastError
import com.valsafen.android.api.cast.chromecast.ChromecastConnectionCallback
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.api.event.chromecast.ChromecastEvent
import com.valsafen.android.api.event.chromecast.ChromecastEventTypes
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.cast.CastPlayer
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.event.chromecast.ChromecastErrorEvent
import com.valsafen.android.internal.event.chromecast.ChromecastStateChangeEvent
import java.util.Date

/**
 * The CAST integration of a player. It follows the application's cast sessions and moves the
 * playback of its CastPlayer to the receiver of a session and back. With CastStrategy.AUTO it
 * casts as soon as a session exists; with MANUAL only after start() or join(); DISABLED never casts.
 */
class InternalCastIntegration(
    private val context: Context,
    val castStrategy: CastStrategy = CastStrategy.AUTO
) : EventDispatcher<ChromecastEvent>(), Integration {
    override val type: IntegrationType = IntegrationType.CAST

    /**
     * Holds the error of the last failed session start.
     */
    var error: CastError? = null
        private set
    /**
     * UNAVAILABLE until setup.
     */
    var state: PlayerCastState = PlayerCastState.UNAVAILABLE
        private set
    val receiverName: String?
        get() = session?.castDevice?.friendlyName
    /**
     * True only between connect and exit for this player, whatever the application's own session
     * state.
     */
    val isCasting: Boolean
        get() = session != null

    private var castPlayer: CastPlayer? = null
    private var session: CastSession? = null
    private var castContentPlayer: ChromecastContentPlayer? = null
    private var castSource: SourceDescription? = null
    private var callback: ChromecastConnectionCallback? = null
    /**
     * Set by start() when no session runs, so the listener takes up the next session even under
     * MANUAL; cleared when it starts or fails, or by the callback passed to startSession.
     */
    private var startRequested = false
    /**
     * Looked up on each access.
     */
    private val sessionManager
        get() = CastContext.getSharedInstance(context).sessionManager

    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) {
            // Under MANUAL, sessions started elsewhere are ignored unless start() asked for one.
            if (castStrategy == CastStrategy.AUTO || startRequested) {
                updateState(PlayerCastState.CONNECTING)
            }
        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {
            if (castStrategy == CastStrategy.AUTO || startRequested) {
                // Cleared before connecting, so a later session is not taken up again.
                startRequested = false
                connect(session)
                callback?.onStart()
            }
        }

        // Runs for any failed start, whether this player asked for it or not.
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            startRequested = false
            updateState(PlayerCastState.AVAILABLE)
            val castError = CastError(
                CastStatusCodes.getStatusCodeString(error),
                "Could not connect to ${session.castDevice.friendlyName}"
            )
            this@InternalCastIntegration.error = castError
            dispatchEvent(ChromecastErrorEvent(ChromecastEventTypes.ERROR, Date(), castError))
        }

        override fun onSessionEnding(session: CastSession) {
            // Taken back while the receiver still reports its position.
            if (this@InternalCastIntegration.session === session) {
                // Only a player casting to this very session, compared by identity, takes playback
                // back.
                exit()
                callback?.onStop()
            }
        }

        // exit already ran while the session was ending.
        override fun onSessionEnded(session: CastSession, error: Int) {}
    }

    internal fun setup(castPlayer: CastPlayer) {
        this.castPlayer = castPlayer
        // Registered before AVAILABLE is reported, so sessions starting from now on are seen.
        sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
        updateState(PlayerCastState.AVAILABLE)
        if (castStrategy == CastStrategy.AUTO) {
            // Only AUTO casts to a session that was already running at setup.
            sessionManager.currentCastSession?.let { connect(it) }
        }
    }

    /**
     * References are dropped without calling exit, so no switch back to local content is made.
     */
    fun destroy() {
        sessionManager.removeSessionManagerListener(sessionListener, CastSession::class.java)
        castPlayer = null
        session = null
        castContentPlayer = null
        callback = null
        removeAllEventListeners()
    }

    fun setConnectionCallback(callback: ChromecastConnectionCallback?) {
        this.callback = callback
    }

    /**
     * Casts to the running session, or lets the user pick a receiver and casts once its session
     * has started.
     */
    fun start() {
        if (castStrategy == CastStrategy.DISABLED) {
            return
        }
        if (sessionManager.currentCastSession != null) {
            join()
        } else {
            // The receiver picker is shown; casting begins in onSessionStarted.
            startRequested = true
            GlobalChromecastImpl.getInstance().startSession { startRequested = false }
        }
    }

    /** Ends the session, for every player casting to it. */
    fun stop() {
        // The true argument stops the receiver's application too; onSessionEnding then calls exit
        // for each player casting to the session.
        sessionManager.endCurrentSession(true)
    }

    fun join() {
        val currentSession = sessionManager.currentCastSession
        // A no-op while already connected, so joining twice does not reload the source.
        if (castStrategy != CastStrategy.DISABLED && currentSession != null && session == null) {
            connect(currentSession)
            callback?.onJoin()
        }
    }

    fun leave() {
        // Ends casting for this player only; the session goes on.
        if (session != null) {
            exit()
            callback?.onLeave()
        }
    }

    /** Takes the playback back to the local player; the session goes on. */
    fun exit() {
        // A no-op before setup and while not connected.
        val castPlayer = castPlayer ?: return
        val castContentPlayer = castContentPlayer ?: return
        // The receiver's time is fixed before the session is dropped, so the local player can take
        // it back.
        castContentPlayer.end()
        session = null
        this.castContentPlayer = null
        // The source cast in connect goes back to the local player; the state becomes AVAILABLE
        // only after the switch completes.
        castPlayer.switchToContent(castSource) { updateState(PlayerCastState.AVAILABLE) }
    }

    private fun connect(session: CastSession) {
        val castPlayer = castPlayer ?: return
        // One session at a time.
        if (this.session != null) {
            return
        }
        this.session = session
        val castContentPlayer = ChromecastContentPlayer(session.remoteMediaClient)
        this.castContentPlayer = castContentPlayer
        // The receiver takes the source at the local time, and plays if the local player did.
        val source = castPlayer.source
        val currentTime = castPlayer.currentTime
        // Read before switching, while these still report the local player.
        val wasPaused = castPlayer.isPaused
        castSource = source
        // The receiver plays on load only when the local player was not paused.
        castContentPlayer.load(source, currentTime, !wasPaused, localTracks(castPlayer))
        castPlayer.switchToChromecastPlayer(castContentPlayer) {
            // Receiver tracks are added and CONNECTED reported only once the switch has completed.
            castContentPlayer.addReceiverTracks()
            updateState(PlayerCastState.CONNECTED)
        }
    }

    /** The local player's audio and text tracks, as the receiver's media tracks. */
    private fun localTracks(castPlayer: CastPlayer): List<MediaTrack> {
        val audio = castPlayer.audioTracks.map { Triple(MediaTrack.TYPE_AUDIO, it.label, it.language) }
        val text = castPlayer.textTracks.map { Triple(MediaTrack.TYPE_TEXT, it.label, it.language) }
        // Ids start at 1, audio first: with two audio tracks and one text track, audio gets 1 and
        // 2 and text gets 3.
        return (audio + text).mapIndexed { index, (type, name, language) ->
            MediaTrack.Builder(index + 1L, type).setName(name).setLanguage(language).build()
        }
    }

    private fun updateState(newState: PlayerCastState) {
        // Setting the current state again dispatches no event.
        if (state != newState) {
            state = newState
            dispatchEvent(ChromecastStateChangeEvent(ChromecastEventTypes.STATECHANGE, Date(), newState))
        }
    }
}
