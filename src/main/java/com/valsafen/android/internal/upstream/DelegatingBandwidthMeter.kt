package com.valsafen.android.internal.upstream

import D0.f_2
import D0.s_2
import android.os.Handler
import f0.J_2
import f0.h_2
import f0.l_2

/**
 * Forwards everything to the wrapped meter except the bytes-received path, which it declines, so
 * that meter is fed through onBytesTransferred only.
 */
internal class DelegatingBandwidthMeter(private val defaultMeter: s_2) : BandwidthMeter {
    override val bitrateEstimate: Long
        get() = defaultMeter.bitrateEstimate
    /**
     * Returns the wrapped meter itself, so callers that use this listener bypass this wrapper
     * entirely.
     */
    override val transferListener: J_2?
        get() = defaultMeter
    override val timeToFirstByteEstimateUs: Long
        get() = -9223372036854775807L

    /**
     * False tells callers not to deliver raw bytes; onBytesReceived below stays a no-op to match.
     */
    override fun supportsBytesReceived(): Boolean {
        return false
    }

    override fun addEventListener(eventHandler: Handler, eventListener: f_2) {
        defaultMeter.addEventListener(eventHandler, eventListener)
    }

    override fun removeEventListener(eventListener: f_2) {
        defaultMeter.removeEventListener(eventListener)
    }

    override fun onTransferInitializing(source: h_2, dataSpec: l_2, isNetwork: Boolean) {
        defaultMeter.onTransferInitializing(source, dataSpec, isNetwork)
    }

    override fun onTransferStart(source: h_2, dataSpec: l_2, isNetwork: Boolean) {
        defaultMeter.onTransferStart(source, dataSpec, isNetwork)
    }

    override fun onBytesReceived(source: h_2, dataSpec: l_2, bytes: ByteArray, isNetwork: Boolean) {
        // Nothing to do.
    }

    override fun onBytesTransferred(source: h_2, dataSpec: l_2, isNetwork: Boolean, bytesTransferred: Int) {
        defaultMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
    }

    override fun onTransferEnd(source: h_2, dataSpec: l_2, isNetwork: Boolean) {
        defaultMeter.onTransferEnd(source, dataSpec, isNetwork)
    }
}
