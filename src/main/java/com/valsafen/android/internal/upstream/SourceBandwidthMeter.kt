/*
 * Acts as the media3 BandwidthMeter and TransferListener and routes every transfer callback to one
 * of two backends chosen by source type. The default backend is a DelegatingBandwidthMeter around
 * a DefaultBandwidthMeter, and HESP uses a ChunkBandwidthMeter. The active backend reports samples
 * to a single internal listener, which persists the bitrate through AvailableBandwidth and
 * re-dispatches each sample to this meter's own listeners, so registered listeners are kept across
 * backend switches. A bitrate stored earlier seeds the default meter's initial estimates. The
 * object must be created on a thread with a Looper, because its handler is bound to the current
 * one.
 */
package com.valsafen.android.internal.upstream

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.BandwidthMeter.EventListener.EventDispatcher
import androidx.media3.exoplayer.upstream.BandwidthMeter.EventListener
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valsafen.android.api.source.SourceType
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

internal class SourceBandwidthMeter(context: Context) :
    androidx.media3.exoplayer.upstream.BandwidthMeter,
    TransferListener,
    BytesReceivedListener {

    private val availableBandwidth = AvailableBandwidth(context)
    /**
     * Null when nothing is stored, and cleared once a sample reports a different bitrate.
     */
    private var initialBitrateEstimate: Long? = availableBandwidth.storedBandwidth?.toLong()

    /**
     * The per-network-type table is built inside run and then applied to the builder entry by
     * entry.
     */
    private val defaultBackend = DelegatingBandwidthMeter(
        DefaultBandwidthMeter.Builder(context.applicationContext).apply { run {
            // Initial bitrate estimates per network type
            val initial = HashMap<Int, Long>(8)
            initial[0] = 1000000L
            initial[2] = -9223372036854775807L
            initial[3] = -9223372036854775807L
            initial[4] = -9223372036854775807L
            initial[5] = -9223372036854775807L
            initial[10] = -9223372036854775807L
            initial[9] = -9223372036854775807L
            initial[7] = -9223372036854775807L
            // A stored bitrate replaces every entry; with a stored 2000000, all eight keys start
            // at 2000000.
            initialBitrateEstimate?.let {
                for (key in initial.keys) {
                    initial[key] = it
                }
            }
            initial
        }.forEach { (networkType, estimate) -> setInitialBitrateEstimate(networkType, estimate) } }.build()
    )

    private val hespBackend = ChunkBandwidthMeter()

    private val dispatcher = EventDispatcher()

    private val handler: Handler
    private var backend: BandwidthMeter
    private val backendListener: EventListener

    init {
        backend = defaultBackend
        // requireNotNull throws if the constructing thread has no Looper.
        handler = Handler(requireNotNull(Looper.myLooper()))
        backendListener = EventListener { elapsedMs, bytes, bitrate ->
            if (elapsedMs > 0 && bytes > 0) {
                // Only samples with positive time and bytes are persisted. If the stored value is
                // 1500000, a matching first sample leaves storage untouched, while 1800000 is
                // written and clears the seed, after which every later sample is written.
                if (initialBitrateEstimate != bitrate) {
                    initialBitrateEstimate = null
                    availableBandwidth.storedBandwidth = bitrate.toDouble()
                }
            }
            // Every sample is re-dispatched, including those with zero time or bytes.
            dispatcher.bandwidthSample(elapsedMs, bytes, bitrate)
        }
        // Only the default backend is registered here, matching the initial value of backend.
        defaultBackend.addEventListener(handler, backendListener)
    }

    fun switchSourceType(sourceType: SourceType) {
        val newBackend: BandwidthMeter = when (sourceType) {
            SourceType.HESP -> hespBackend
            else -> defaultBackend
        }
        // Switching to the active type does nothing; otherwise the listener moves, so only the
        // active backend feeds the dispatcher.
        if (backend != newBackend) {
            backend.removeEventListener(backendListener)
            backend = newBackend
            newBackend.addEventListener(handler, backendListener)
        }
    }

    fun reset() {
        // Only the HESP estimator is cleared; the default meter keeps its estimate.
        hespBackend.reset()
    }

    override fun getBitrateEstimate(): Long {
        return backend.bitrateEstimate
    }

    override fun getTransferListener(): TransferListener? {
        // Returning this keeps transfer events going through the routing below rather than
        // straight to one backend.
        return this
    }

    override fun getTimeToFirstByteEstimateUs(): Long {
        return C.TIME_UNSET
    }

    override fun supportsBytesReceived(): Boolean {
        // True while HESP is active and false otherwise, so the answer can change after
        // switchSourceType.
        return backend.supportsBytesReceived()
    }

    override fun addEventListener(eventHandler: Handler, eventListener: EventListener) {
        dispatcher.addListener(eventHandler, eventListener)
    }

    override fun removeEventListener(eventListener: EventListener) {
        dispatcher.removeListener(eventListener)
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        backend.onTransferInitializing(source, dataSpec, isNetwork)
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        backend.onTransferStart(source, dataSpec, isNetwork)
    }

    override fun onBytesReceived(source: DataSource, dataSpec: DataSpec, bytes: ByteArray, isNetwork: Boolean) {
        backend.onBytesReceived(source, dataSpec, bytes, isNetwork)
    }

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        backend.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        backend.onTransferEnd(source, dataSpec, isNetwork)
    }
}
