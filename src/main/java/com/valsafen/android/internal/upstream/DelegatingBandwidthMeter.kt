/*
 * Adapts a media3 DefaultBandwidthMeter to the local BandwidthMeter interface. It forwards
 * listener registration and transfer callbacks to the wrapped meter and reads the bitrate estimate
 * from it. Raw byte callbacks are dropped and supportsBytesReceived reports false, so the wrapped
 * meter measures only from transferred byte counts.
 */
package com.valsafen.android.internal.upstream

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.BandwidthMeter.EventListener
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import android.os.Handler
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

internal class DelegatingBandwidthMeter(private val defaultMeter: DefaultBandwidthMeter) : BandwidthMeter {
    override val bitrateEstimate: Long
        get() = defaultMeter.bitrateEstimate
    /**
     * The wrapped meter itself receives transfer events whenever this transfer listener is used
     * directly.
     */
    override val transferListener: TransferListener?
        get() = defaultMeter
    /**
     * The wrapped meter's own time-to-first-byte estimate is not forwarded; callers always see
     * C.TIME_UNSET.
     */
    override val timeToFirstByteEstimateUs: Long
        get() = C.TIME_UNSET

    /**
     * False tells callers that this meter works from byte counts in onBytesTransferred, not from
     * raw chunks.
     */
    override fun supportsBytesReceived(): Boolean {
        return false
    }

    override fun addEventListener(eventHandler: Handler, eventListener: EventListener) {
        defaultMeter.addEventListener(eventHandler, eventListener)
    }

    override fun removeEventListener(eventListener: EventListener) {
        defaultMeter.removeEventListener(eventListener)
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        defaultMeter.onTransferInitializing(source, dataSpec, isNetwork)
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        defaultMeter.onTransferStart(source, dataSpec, isNetwork)
    }

    override fun onBytesReceived(source: DataSource, dataSpec: DataSpec, bytes: ByteArray, isNetwork: Boolean) {
        // Nothing to do.
    }

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        defaultMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        defaultMeter.onTransferEnd(source, dataSpec, isNetwork)
    }
}
