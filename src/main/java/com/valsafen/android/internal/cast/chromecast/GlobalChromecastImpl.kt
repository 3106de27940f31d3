/*
 * Provides one process-wide object that starts and ends a cast session for the whole app, separate
 * from any single player. Starting runs on the main thread: it finds the last resumed Activity,
 * stores the shared CastContext, and shows a route chooser dialog only when no cast session exists
 * yet. Stopping depends on that stored context, so it works only after a start attempt has reached
 * the CastContext step; otherwise it just logs an error. Separately, connected players that use
 * the MANUAL cast strategy can be made to exit.
 */
package com.valsafen.android.internal.cast.chromecast

import android.util.Log
import androidx.mediarouter.app.MediaRouteChooserDialog
import com.google.android.gms.cast.framework.CastContext
import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.cast.chromecast.GlobalChromecast
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.internal.SharedContexts
import com.valsafen.android.internal.activity.ActivityTracker
import com.valsafen.android.internal.util.LoggerImpl
import com.valsafen.android.internal.util.ThreadHelper

class GlobalChromecastImpl private constructor() : GlobalChromecast {
    /**
     * Written only by startSessionInternal, so it stays null until a start attempt finds a resumed
     * Activity.
     */
    private var castContext: CastContext? = null

    override fun startSession() {
        startSession(null)
    }

    override fun stopSession() {
        // The flag is passed unchanged to the cast framework's endCurrentSession.
        stopSession(true)
    }

    fun exitConnectedManualPlayers() {
        SharedContexts.valsafenViewSharedContext().castPlayersByView.values.forEach {
            val cast = it.cast
            if (cast.chromecast.state == PlayerCastState.CONNECTED) {
                try {
                    // A Chromecast that is not a ChromecastImpl throws here; the catch logs it and
                    // the loop moves on to the next player.
                    val chromecast = cast.chromecast as ChromecastImpl
                    // getCastStrategy returns null when no integration is attached, so such
                    // players never match and are not exited.
                    if(CastStrategy.MANUAL == chromecast.getCastStrategy()) {
                        chromecast.exit()
                    }
                } catch (e : Exception) {
                    if (LoggerImpl.isTagEnabled(THEO_CHROMECAST)) {
                        val msg = "Failed to exit players with CastStrategy.MANUAL: ${e.message}"
                        Log.e(THEO_CHROMECAST, msg)
                        LoggerImpl.dispatchLog(Log.ERROR, THEO_CHROMECAST, msg)
                    }
                }
            }
        }
    }

    fun startSession(onCancel: Runnable?) {
        // The work goes through the main-thread helper because Android views such as the chooser
        // dialog must be created on the main thread.
        ThreadHelper.createMainThreadUtil().runOrPost({
            startSessionInternal(onCancel, this)
        })
    }

    fun stopSession(leaveSession: Boolean) {
        // The local copy lets the null check smart-cast, and the posted lambda uses the context
        // seen at call time.
        val castContext = castContext
        if (castContext == null) {
            if (LoggerImpl.isTagEnabled(THEO_CHROMECAST)) {
                val message = "Tried to call stopSession(), but cannot stop casting because it was never started."
                Log.e(THEO_CHROMECAST, message)
                LoggerImpl.dispatchLog(Log.ERROR, THEO_CHROMECAST, message)
            }
        } else {
            ThreadHelper.createMainThreadUtil().runOrPost({
                endCurrentSession(castContext, leaveSession)
            })
        }
    }

    companion object {
        private const val THEO_CHROMECAST = "THEO_Chromecast"

        // Its getter would clash with getInstance() on the JVM.
        @get:JvmName("sharedInstance")
        private val instance: GlobalChromecastImpl by lazy { create() }

        private fun create() : GlobalChromecastImpl = GlobalChromecastImpl()

        @JvmStatic
        fun getInstance(): GlobalChromecastImpl {
            return instance
        }

        /**
         * The instance is passed in explicitly because this helper lives in the companion object.
         */
        private fun startSessionInternal(onCancel: Runnable?, self: GlobalChromecastImpl) {
            val currentActivityTracker = ActivityTracker.getInstance()
            if (currentActivityTracker == null) {
                if (LoggerImpl.isTagEnabled(THEO_CHROMECAST)) {
                    val message = "Tried to call startSession(), but cannot start a session " +
                            "because GlobalCast was not initialized with an Activity."
                    Log.e(THEO_CHROMECAST, message)
                    LoggerImpl.dispatchLog(Log.ERROR, THEO_CHROMECAST, message)
                }
                return
            }
            val activity = currentActivityTracker.lastResumedActivity
            if (activity == null) {
                if (LoggerImpl.isTagEnabled(THEO_CHROMECAST)) {
                    val message = "Tried to call startSession(), but cannot start a session " +
                            "because no Activity is currently active."
                    Log.e(THEO_CHROMECAST, message)
                    LoggerImpl.dispatchLog(Log.ERROR, THEO_CHROMECAST, message)
                }
                return
            }

            // The context is stored before the existing-session check, so a later stopSession can
            // end a session even when this call returns early.
            val castContext = CastContext.getSharedInstance(activity).also { self.castContext = it }
            val sessionManager = castContext.sessionManager
            val currentSession = sessionManager.currentCastSession
            // With a session already active, no dialog is shown and onCancel never runs.
            if (currentSession != null) {
                // There is already a Chromecast session established.
                return
            }
            val mediaRouteSelector = castContext.mergedSelector
            // The merged selector limits the chooser to the routes the cast framework is
            // configured for.
            val dialog = MediaRouteChooserDialog(activity).apply { routeSelector = mediaRouteSelector }
            // Register a cancel callback if provided.
            if (onCancel != null) {
                // This fires only when the dialog is cancelled, not when a route is picked.
                dialog.setOnCancelListener {
                    onCancel.run()
                }
            }
            // Show the Chromecast selection dialog.
            dialog.show()
        }

        private fun endCurrentSession(castContext: CastContext, leaveSession: Boolean) {
            castContext.sessionManager.endCurrentSession(leaveSession)
        }
    }
}
