package com.valsafen.android.internal.upstream

import D0.e_2
import D0.f_2
import android.os.Handler
import android.os.SystemClock
import f0.J_2
import f0.h_2
import f0.l_2
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 *  Tries to measure bandwidth at chunk level.
 */
internal class ChunkBandwidthMeter : BandwidthMeter {

    private val eventDispatcher = e_2()
    /**
     * Both maps are keyed by the (source, dataSpec) pair and only cleared in onTransferEnd, so
     * they rely on that pair's equality staying stable for the whole transfer.
     */
    private val requestChunker = mutableMapOf<Pair<h_2, l_2>, MdatBoxDetector>()
    private val requestChunkTime = mutableMapOf<Pair<h_2, l_2>, Duration>()
    private val bitrateEstimator = BitrateEstimator()
    override val bitrateEstimate: Long
        get() = bitrateEstimator.getEstimate()

    override val transferListener: J_2?
        get() = this

    override val timeToFirstByteEstimateUs: Long
        get() = -9223372036854775807L

    override fun supportsBytesReceived(): Boolean {
        return true
    }

    override fun addEventListener(eventHandler: Handler, eventListener: f_2) {
        eventDispatcher.a(eventHandler, eventListener)
    }

    override fun removeEventListener(eventListener: f_2) {
        eventDispatcher.c(eventListener)
    }

    override fun onTransferInitializing(source: h_2, dataSpec: l_2, isNetwork: Boolean) {
        // Ignore
    }

    override fun onTransferStart(source: h_2, dataSpec: l_2, isNetwork: Boolean) {
        // Start tracking on a started transfer
        val chunkKey = Pair(source, dataSpec)
        // A fresh detector per transfer, so box boundaries from an earlier request never leak into
        // this one.
        requestChunker[chunkKey] = MdatBoxDetector()
        requestChunkTime[chunkKey] = SystemClock.elapsedRealtimeNanos().toDuration(DurationUnit.NANOSECONDS)
    }

    override fun onBytesReceived(source: h_2, dataSpec: l_2, bytes: ByteArray, isNetwork: Boolean) {
        if (!isNetwork) return
        // Only requests explicitly tagged for measurement count; untagged or null tags are
        // ignored.
        if (dataSpec.j?.useForBandwidthMeasurement != true) return
        val sampleSize = bytes.size

        // Request is grouped with data for easier lookup
        val request = Pair(source, dataSpec)

        // Measure the time since the previous packet of this request, or since the transfer started
        val now = SystemClock.elapsedRealtimeNanos().toDuration(DurationUnit.NANOSECONDS)
        val lastPacketOrStart = requestChunkTime[request]
        // Bytes can arrive without a prior onTransferStart, for example after a backend switch
        // mid-transfer. The first packet then only sets the clock and is not measured.
        if (lastPacketOrStart == null) {
            requestChunkTime[request] = now
            return
        }
        val timeSinceLastPacket = now - lastPacketOrStart

        // Move timing forward
        requestChunkTime[request] = now

        // Detect whether MDAT box in portion of data
        val mdatBoxDetector = requestChunker[request] ?: return
        val checkResults = mdatBoxDetector.processData(bytes)
        // Packets that open a new mdat, or are under 1000 bytes, are not measured. The clock has
        // already moved forward, so the next packet's interval starts from this one.
        if (checkResults.didStartNewMdat || sampleSize < 1000) {
            return
        }

        // Record calculated value to contribute to the bitrate estimate.
        bitrateEstimator.addEstimate(sampleSize, timeSinceLastPacket)
        // Elapsed milliseconds are clamped into Int range because the dispatcher takes an Int.
        eventDispatcher.b(timeSinceLastPacket.toLong(DurationUnit.MILLISECONDS).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt(), sampleSize.toLong(), bitrateEstimate)
    }

    override fun onBytesTransferred(source: h_2, dataSpec: l_2, isNetwork: Boolean, bytesTransferred: Int) {
        // Nothing to do.
    }

    override fun onTransferEnd(source: h_2, dataSpec: l_2, isNetwork: Boolean) {
        // Stop tracking on a closed transfer
        val chunkKey = Pair(source, dataSpec)
        requestChunker.remove(chunkKey)
        requestChunkTime.remove(chunkKey)
    }

    /**
     * Only the estimate is cleared; per-transfer tracking stays until each transfer ends.
     */
    fun reset() {
        bitrateEstimator.reset()
    }
}
