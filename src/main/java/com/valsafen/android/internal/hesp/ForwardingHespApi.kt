/*
 * Presents one stable HespApi whose calls go to a replaceable currentContext. One internal
 * listener is attached to the current context and passes its events on to every registered
 * listener. Replacing the context moves that listener from the old context to the new one, so
 * registrations are kept. destroy detaches the listener and clears all registrations.
 */
package com.valsafen.android.internal.hesp

import com.valsafen.android.api.hesp.HespApi
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

internal class ForwardingHespApi(context: HespApi) : HespApi {
    // Copied on write, so a listener may remove itself while an event is dispatched.
    private val listeners = CopyOnWriteArrayList<HespApi.EventListener>()

    private val forwardingEventListener = object : HespApi.EventListener {
        override fun onGoLive() {
            listeners.forEach { listener -> listener.onGoLive() }
        }

        override fun onLatencyRecoverySeek() {
            listeners.forEach { listener -> listener.onLatencyRecoverySeek() }
        }
    }

    var currentContext: HespApi = context
        set(value) {
            // Reassigning the same instance is skipped, which leaves its listener attached once.
            if (value === field) {
                return
            }
            field.removeEventListener(forwardingEventListener)
            field = value
            value.addEventListener(forwardingEventListener)
        }

    init {
        context.addEventListener(forwardingEventListener)
    }

    override fun addEventListener(eventListener: HespApi.EventListener) {
        listeners.add(eventListener)
    }

    override fun removeEventListener(eventListener: HespApi.EventListener) {
        listeners.remove(eventListener)
    }

    override fun getManifest(): JSONObject? = currentContext.getManifest()

    override fun isLive(): Boolean = currentContext.isLive

    override fun goLive() = currentContext.goLive()

    fun destroy() {
        listeners.clear()
        currentContext.removeEventListener(forwardingEventListener)
    }
}
