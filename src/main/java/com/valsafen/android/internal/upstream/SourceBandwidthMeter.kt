package com.valsafen.android.internal.upstream

import D0.e_2
import D0.f_2
import D0.g_2
import D0.s_2
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valsafen.android.api.source.SourceType
import f0.J_2
import f0.h_2
import f0.l_2

internal class SourceBandwidthMeter(context: Context) :
    g_2,
    J_2,
    BytesReceivedListener {

    private val availableBandwidth = BandwidthStorage(context)
    /**
     * A previously stored bandwidth, if any, seeds every network-type entry below.
     */
    private var initialBitrateEstimate: Long? = availableBandwidth.storedBandwidth?.toLong()

    private val defaultBackend = DelegatingBandwidthMeter(
        s_2(context.applicationContext, run {
            // Initial bitrate estimates per network type
            val initial = HashMap<Int, Long>(8)
            // Only key 0 has its own value; the rest take the shared value unless a stored
            // bandwidth overrides them all.
            initial[0] = 1000000L
            initial[2] = -9223372036854775807L
            initial[3] = -9223372036854775807L
            initial[4] = -9223372036854775807L
            initial[5] = -9223372036854775807L
            initial[10] = -9223372036854775807L
            initial[9] = -9223372036854775807L
            initial[7] = -9223372036854775807L
            initialBitrateEstimate?.let {
                for (key in initial.keys) {
                    initial[key] = it
                }
            }
            initial
        })
    )

    private val hespBackend = ChunkBandwidthMeter()

    private val dispatcher = e_2()

    private val handler: Handler
    private var backend: BandwidthMeter
    private val backendListener: f_2

    init {
        backend = defaultBackend
        // Must be built on a thread with a Looper, or requireNotNull throws.
        handler = Handler(requireNotNull(Looper.myLooper()))
        backendListener = f_2 { elapsedMs, bytes, bitrate ->
            if (elapsedMs > 0 && bytes > 0) {
                // A value is persisted once it differs from the restored seed. Clearing the seed
                // makes every later non-null bitrate differ, so each one is stored.
                if (initialBitrateEstimate != bitrate) {
                    initialBitrateEstimate = null
                    availableBandwidth.storedBandwidth = bitrate.toDouble()
                }
            }
            // External listeners get every event, including zero-length ones that are not
            // persisted.
            dispatcher.b(elapsedMs, bytes, bitrate)
        }
        defaultBackend.addEventListener(handler, backendListener)
    }

    fun switchSourceType(sourceType: SourceType) {
        val newBackend: BandwidthMeter = when (sourceType) {
            SourceType.HESP -> hespBackend
            else -> defaultBackend
        }
        // The shared listener is moved so only the active backend reports events.
        if (backend != newBackend) {
            backend.removeEventListener(backendListener)
            backend = newBackend
            newBackend.addEventListener(handler, backendListener)
        }
    }

    fun reset() {
        // Only the chunk meter keeps a resettable estimate here.
        hespBackend.reset()
    }

    override fun getBitrateEstimate(): Long {
        return backend.bitrateEstimate
    }

    override fun getTransferListener(): J_2? {
        // Returns this so transfer callbacks always reach whichever backend is active at that
        // moment.
        return this
    }

    override fun getTimeToFirstByteEstimateUs(): Long {
        return -9223372036854775807L
    }

    override fun supportsBytesReceived(): Boolean {
        return backend.supportsBytesReceived()
    }

    override fun addEventListener(eventHandler: Handler, eventListener: f_2) {
        dispatcher.a(eventHandler, eventListener)
    }

    override fun removeEventListener(eventListener: f_2) {
        dispatcher.c(eventListener)
    }

    override fun onTransferInitializing(source: h_2, dataSpec: l_2, isNetwork: Boolean) {
        backend.onTransferInitializing(source, dataSpec, isNetwork)
    }

    override fun onTransferStart(source: h_2, dataSpec: l_2, isNetwork: Boolean) {
        backend.onTransferStart(source, dataSpec, isNetwork)
    }

    override fun onBytesReceived(source: h_2, dataSpec: l_2, bytes: ByteArray, isNetwork: Boolean) {
        backend.onBytesReceived(source, dataSpec, bytes, isNetwork)
    }

    override fun onBytesTransferred(source: h_2, dataSpec: l_2, isNetwork: Boolean, bytesTransferred: Int) {
        backend.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)
    }

    override fun onTransferEnd(source: h_2, dataSpec: l_2, isNetwork: Boolean) {
        backend.onTransferEnd(source, dataSpec, isNetwork)
    }
}
