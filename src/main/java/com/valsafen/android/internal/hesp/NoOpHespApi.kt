/*
 * Implements HespApi with inert behavior: listeners are ignored, no manifest is available and the
 * stream is never reported live.
 */
package com.valsafen.android.internal.hesp

import com.valsafen.android.api.hesp.HespApi

import org.json.JSONObject

class NoOpHespApi: HespApi {
    override fun addEventListener(eventListener: HespApi.EventListener) {
        // no-op
    }

    override fun getManifest(): JSONObject? {
        return null
    }

    /**
     * Nothing happens here, so isLive keeps returning false.
     */
    override fun goLive() {
        // no-op
    }

    override fun isLive(): Boolean {
        return false
    }

    override fun removeEventListener(eventListener: HespApi.EventListener) {
        // no-op
    }
}
