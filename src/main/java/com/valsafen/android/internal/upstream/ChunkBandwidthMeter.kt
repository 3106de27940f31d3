/*
 * Estimates network bitrate from the raw bytes of individual transfers by timing each received
 * packet against the previous packet of the same request. onTransferStart creates an
 * MdatBoxDetector and a start timestamp keyed by the DataSource and DataSpec pair. onBytesReceived
 * advances that timestamp and passes qualifying packets to a shared BitrateEstimator, then to
 * registered listeners. onTransferEnd drops both entries. Packets that begin an mdat box or carry
 * fewer than 1000 bytes still move the timestamp but add no sample.
 */
package com.valsafen.android.internal.upstream

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.BandwidthMeter.EventListener.EventDispatcher
import androidx.media3.exoplayer.upstream.BandwidthMeter.EventListener
import android.os.Handler
import android.os.SystemClock
import com.valsafen.android.internal.player.media3.DataSpecMetadata
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 *  Tries to measure bandwidth at chunk level.
 */
internal class ChunkBandwidthMeter : BandwidthMeter {

    private val eventDispatcher = EventDispatcher()
    /**
     * Box parsers for each request, keyed by the DataSource and DataSpec pair, created in
     * onTransferStart and dropped in onTransferEnd; without one, onBytesReceived updates timing
     * but adds no sample.
     */
    private val mdatBoxDetectors = mutableMapOf<Pair<DataSource, DataSpec>, MdatBoxDetector>()
    /**
     * Time of the last measured packet, or of the transfer start, for each request;
     * onBytesReceived replaces it on every packet that passes the filters.
     */
    private val requestChunkTime = mutableMapOf<Pair<DataSource, DataSpec>, Duration>()
    private val bitrateEstimator = BitrateEstimator()
    override val bitrateEstimate: Long
        get() = bitrateEstimator.estimate

    override val transferListener: TransferListener?
        get() = this

    override val timeToFirstByteEstimateUs: Long
        get() = C.TIME_UNSET

    /**
     * True so that raw byte chunks are delivered to onBytesReceived, which needs them both for box
     * parsing and for per-packet timing.
     */
    override fun supportsBytesReceived(): Boolean {
        return true
    }

    override fun addEventListener(eventHandler: Handler, eventListener: EventListener) {
        eventDispatcher.addListener(eventHandler, eventListener)
    }

    override fun removeEventListener(eventListener: EventListener) {
        eventDispatcher.removeListener(eventListener)
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        // Ignore
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        // Start tracking on a started transfer
        val chunkKey = Pair(source, dataSpec)
        mdatBoxDetectors[chunkKey] = MdatBoxDetector()
        requestChunkTime[chunkKey] = SystemClock.elapsedRealtimeNanos().toDuration(DurationUnit.NANOSECONDS)
    }

    override fun onBytesReceived(source: DataSource, dataSpec: DataSpec, bytes: ByteArray, isNetwork: Boolean) {
        // Only network reads count, and only for requests whose DataSpec customData is a
        // DataSpecMetadata with useForBandwidthMeasurement set to true; null or other customData
        // is skipped.
        if (!isNetwork) return
        if ((dataSpec.customData as? DataSpecMetadata)?.useForBandwidthMeasurement != true) return
        val sampleSize = bytes.size

        // Request is grouped with data for easier lookup
        val request = Pair(source, dataSpec)

        // Measure the time since the previous packet of this request, or since the transfer started
        val now = SystemClock.elapsedRealtimeNanos().toDuration(DurationUnit.NANOSECONDS)
        val lastPacketOrStart = requestChunkTime[request]
        // A packet with no recorded start only seeds the timestamp, because its own interval is
        // unknown, so it adds no sample.
        if (lastPacketOrStart == null) {
            requestChunkTime[request] = now
            return
        }
        val timeSinceLastPacket = now - lastPacketOrStart

        // Move timing forward
        requestChunkTime[request] = now

        // Detect whether MDAT box in portion of data
        val mdatBoxDetector = mdatBoxDetectors[request] ?: return
        val checkResults = mdatBoxDetector.processData(bytes)
        // The timestamp has already advanced, so a dropped packet's interval is lost rather than
        // added to the next packet. For example, a 1400-byte packet arriving 20 ms after the
        // previous one is counted, while a 900-byte packet is not.
        if (checkResults.didStartNewMdat || sampleSize < 1000) {
            return
        }

        // Record calculated value to contribute to the bitrate estimate.
        bitrateEstimator.addEstimate(sampleSize, timeSinceLastPacket)
        // Elapsed time is clamped into Int range because the dispatcher takes an int. A 25 ms gap
        // carrying 64000 bytes is reported as 25, 64000 and the updated estimate.
        eventDispatcher.bandwidthSample(timeSinceLastPacket.toLong(DurationUnit.MILLISECONDS).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt(), sampleSize.toLong(), bitrateEstimate)
    }

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        // Nothing to do.
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        // Stop tracking on a closed transfer
        val chunkKey = Pair(source, dataSpec)
        mdatBoxDetectors.remove(chunkKey)
        requestChunkTime.remove(chunkKey)
    }

    /**
     * Clears only the estimator; per-request timing and parser state stay, so open transfers keep
     * being measured afterwards.
     */
    fun reset() {
        bitrateEstimator.reset()
    }
}
