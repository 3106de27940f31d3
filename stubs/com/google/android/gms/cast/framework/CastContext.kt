// Stand-in for the Cast framework of Google Play services (play-services-cast-framework): its
// CastContext loads its implementation from the Google Play services app at run time, which no
// machine here has, and there is no Cast receiver on the network. This one keeps the application's
// cast session in the process: the route chooser (MediaRouteChooserDialog) starts a session on one
// of the stand-in receivers in `receivers`, whose RemoteMediaClient takes the media and reports its
// state. Only the members the SDK calls, plus `receivers` and `startSession(CastDevice)`, the part
// a real network and the route chooser would play.
package com.google.android.gms.cast.framework

import android.content.Context
import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class CastContext private constructor() {
    val sessionManager = SessionManager()

    val mergedSelector = MediaRouteSelector()

    /** The receivers the route chooser finds. */
    val receivers: MutableList<CastDevice> = CopyOnWriteArrayList(listOf(CastDevice("Stand-in receiver")))

    companion object {
        private val instance by lazy { CastContext() }

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext = instance
    }
}

class SessionManager internal constructor() {
    private val listeners = CopyOnWriteArrayList<SessionManagerListener<CastSession>>()

    var currentCastSession: CastSession? = null
        private set

    fun addSessionManagerListener(listener: SessionManagerListener<CastSession>, sessionClass: Class<CastSession>) {
        listeners.addIfAbsent(listener)
    }

    fun removeSessionManagerListener(listener: SessionManagerListener<CastSession>, sessionClass: Class<CastSession>) {
        listeners.remove(listener)
    }

    /** Connects to the receiver the user picked; an unreachable one fails with NETWORK_ERROR. */
    fun startSession(device: CastDevice) {
        val session = CastSession(device)
        listeners.forEach { it.onSessionStarting(session) }
        if (!device.isReachable) {
            listeners.forEach { it.onSessionStartFailed(session, CastStatusCodes.NETWORK_ERROR) }
            return
        }
        currentCastSession = session
        listeners.forEach { it.onSessionStarted(session, session.sessionId) }
    }

    /** Ends the session; with stopCasting the receiver also stops its media. */
    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        listeners.forEach { it.onSessionEnding(session) }
        if (stopCasting) {
            session.remoteMediaClient.stop()
        }
        currentCastSession = null
        listeners.forEach { it.onSessionEnded(session, CastStatusCodes.SUCCESS) }
    }
}

class CastSession internal constructor(val castDevice: CastDevice) {
    internal val sessionId = UUID.randomUUID().toString()

    val remoteMediaClient = RemoteMediaClient()
}

interface SessionManagerListener<T> {
    fun onSessionStarting(session: T)

    fun onSessionStarted(session: T, sessionId: String)

    fun onSessionStartFailed(session: T, error: Int)

    fun onSessionEnding(session: T)

    fun onSessionEnded(session: T, error: Int)
}
