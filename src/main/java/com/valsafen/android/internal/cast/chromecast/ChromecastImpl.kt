package com.valsafen.android.internal.cast.chromecast

import com.valsafen.android.api.event.chromecast.ChromecastEvent
import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.cast.chromecast.CastError
import com.valsafen.android.api.cast.chromecast.Chromecast
import com.valsafen.android.api.cast.chromecast.ChromecastConnectionCallback
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.chromecast.ChromecastEventTypes
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.event.chromecast.ChromecastErrorEvent
import com.valsafen.android.internal.event.chromecast.ChromecastStateChangeEvent
import java.util.Date

/**
 * Delegates everything to the currently attached integration. With none attached, queries return
 * null, false or UNAVAILABLE and commands do nothing.
 */
class ChromecastImpl : EventDispatcher<ChromecastEvent>(), Chromecast {
    private var callback: ChromecastConnectionCallback? = null
    private var castIntegration: InternalCastIntegration? = null

    /**
     * Listener that will forward all chromecast events to my own listeners.
     */
    private val forwardChromecastEvent = EventListener<ChromecastEvent> { event -> dispatchEvent(event) }

    fun getCastIntegration(): InternalCastIntegration? {
        return castIntegration
    }

    fun setCastIntegration(castIntegration: InternalCastIntegration?) {
        // Captured before the swap because getState reads the attached integration, so a change
        // caused purely by switching can be detected below.
        val previousState = state

        this.castIntegration?.let { old ->
            old.removeEventListener(ChromecastEventTypes.STATECHANGE, forwardChromecastEvent)
            old.removeEventListener(ChromecastEventTypes.ERROR, forwardChromecastEvent)
            // Clear connection callback on old integration as it is no longer used.
            // Any subsequent events should not be forwarded to old callback
            old.setConnectionCallback(null)
        }

        this.castIntegration = castIntegration

        castIntegration?.let { new ->
            new.addEventListener(ChromecastEventTypes.STATECHANGE, forwardChromecastEvent)
            new.addEventListener(ChromecastEventTypes.ERROR, forwardChromecastEvent)
            // Reapplies the stored callback so a callback set earlier carries over to each newly
            // attached integration.
            new.setConnectionCallback(callback)
        }

        // if state did change as result of the above switching, dispatch a state change event
        if (previousState != state) {
            dispatchEvent(ChromecastStateChangeEvent(ChromecastEventTypes.STATECHANGE, Date(), state));
        }

        // re-dispatch any error of the new integration (instead of keeping a reference and syncing it).
        castIntegration?.error?.let {
            dispatchEvent(ChromecastErrorEvent(ChromecastEventTypes.ERROR, Date(), it))
        }
    }


    fun exit() {
        castIntegration?.exit()
    }

    fun getCastStrategy(): CastStrategy? {
        return castIntegration?.castStrategy
    }

    override fun getError(): CastError? {
        return castIntegration?.error
    }

    override fun getReceiverName(): String? {
        return castIntegration?.receiverName
    }

    override fun getState(): PlayerCastState {
        return castIntegration?.state ?: PlayerCastState.UNAVAILABLE
    }

    override fun isCasting(): Boolean {
        return castIntegration?.isCasting ?: false
    }

    override fun join() {
        castIntegration?.join()
    }

    override fun leave() {
        castIntegration?.leave()
    }

    override fun setConnectionCallback(callback: ChromecastConnectionCallback?) {
        // Kept here as well as passed on, so integrations attached later through
        // setCastIntegration receive it.
        this.callback = callback
        castIntegration?.setConnectionCallback(callback)
    }

    override fun start() {
        castIntegration?.start()
    }

    override fun stop() {
        castIntegration?.stop()
    }

}

/**
 * The attached integration, read and set from CastPlayer through the accessors above.
 */
internal var ChromecastImpl.castIntegration: InternalCastIntegration?
    get() = getCastIntegration()
    set(value) = setCastIntegration(value)
