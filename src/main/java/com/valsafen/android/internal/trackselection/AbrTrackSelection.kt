/*
 * Extends media3's adaptive track selection with two start-up rules: while a cache exists it first
 * limits the choice to formats whose next chunk is already cached, and before the first chunk
 * loads it can pin one format chosen by a configured ABR strategy. updateSelectedTrack drives
 * both: it records the first load in the shared state object and keeps the queue and chunk
 * iterators so canSelectFormat can query the cache during the base selection. If that pass finds
 * no cached chunk, cache-only mode ends for good and a normal selection runs. A factory hands its
 * settings and current strategy to each new selection.
 */
package com.valsafen.android.internal.trackselection

import androidx.media3.exoplayer.source.chunk.Chunk
import androidx.media3.exoplayer.source.chunk.MediaChunk
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.common.util.Clock
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import com.valsafen.android.api.abr.AbrStrategyType
import com.google.common.collect.ImmutableList
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheKeyFactory

internal class AbrTrackSelection(
    private val cache: Cache?,
    private val cacheKeyFactory: CacheKeyFactory = CacheKeyFactory.DEFAULT,
    private val abrStrategy: AbrStrategyConfiguration?,
    group: TrackGroup,
    tracks: IntArray,
    type: Int,
    private val bandwidthMeter: BandwidthMeter,
    minDurationForQualityIncreaseMs: Long,
    maxDurationForQualityDecreaseMs: Long,
    minDurationToRetainAfterDiscardMs: Long,
    maxWidthToDiscard: Int,
    maxHeightToDiscard: Int,
    bandwidthFraction: Float,
    bufferedFractionToLiveEdgeForQualityIncrease: Float,
    adaptationCheckpoints: List<AdaptiveTrackSelection.AdaptationCheckpoint>,
    clock: Clock,
) : AdaptiveTrackSelection(
    group,
    tracks,
    type,
    bandwidthMeter,
    minDurationForQualityIncreaseMs,
    maxDurationForQualityDecreaseMs,
    minDurationToRetainAfterDiscardMs,
    maxWidthToDiscard,
    maxHeightToDiscard,
    bandwidthFraction,
    bufferedFractionToLiveEdgeForQualityIncrease,
    adaptationCheckpoints,
    clock
) {

    /**
     * Begins on only when a cache exists; once switched off nothing turns it back on.
     */
    private var selectCachedChunksOnly = cache != null
    /**
     * Set by canSelectFormat during the cache-only pass and read right after it.
     */
    private var foundCachedChunk = false

    /**
     * Discontinuities and rebuffers trigger nothing, and this selection never cancels a chunk
     * load.
     */
    override fun onDiscontinuity() = Unit
    override fun onRebuffer() = Unit
    override fun shouldCancelChunkLoad(
        playbackPositionUs: Long,
        chunk: Chunk,
        list: MutableList<out MediaChunk>
    ) = false

    // While only cached chunks may be selected, a format is selectable only if its next chunk is cached.
    override fun canSelectFormat(format: Format, reason: Int, playoutDurationUs: Long): Boolean {
        // Outside cache-only mode the base rules decide.
        if (!selectCachedChunksOnly) return super.canSelectFormat(format, reason, playoutDurationUs)

        // The format's position in the selection indexes the iterator array; getOrNull yields null
        // for -1 or an out-of-range index, and the array itself is null outside
        // updateSelectedTrack.
        val iterator = mediaChunkIterators?.getOrNull(indexOf(format))
        if (iterator != null) {
            // Rewinds, steps to the first chunk to read its data spec, then rewinds again so the
            // rest of the pass sees the iterator from its start.
            iterator.reset()
            val dataSpec = when (iterator.next()) {
                true -> iterator.dataSpec
                else -> null
            }
            iterator.reset()
            if (dataSpec != null && cache != null) {
                // custom cache key, else the URI
                val key = dataSpec.key ?: dataSpec.uri.toString()
                // Any cached byte in the chunk's range counts, e.g. 1 byte of a 500 KB chunk is
                // enough.
                if (cache.getCachedBytes(key, dataSpec.position, dataSpec.length) > 0) {
                    foundCachedChunk = true
                    return true
                }
            }
        }

        // Falls back to queued chunks of this format; queue is set only during evaluateQueueSize
        // or updateSelectedTrack, so a call at any other time fails here with
        // IllegalStateException.
        val queue = checkNotNull(this.queue)
        for (chunk in queue) {
            if (chunk.trackFormat == format) {
                val dataSpec = chunk.dataSpec
                if (cache != null) {
                    val key = dataSpec.key ?: dataSpec.uri.toString()
                    if (cache.getCachedBytes(key, dataSpec.position, dataSpec.length) > 0) {
                        foundCachedChunk = true
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Holds the queue only for the duration of the base call, for canSelectFormat to read.
     */
    private var queue: List<out MediaChunk>? = null
    override fun evaluateQueueSize(
        playbackPositionUs: Long,
        queue: MutableList<out MediaChunk>
    ): Int {
        this.queue = queue
        return super.evaluateQueueSize(playbackPositionUs, queue).also {
            this.queue = null
        }
    }

    private var mediaChunkIterators: Array<out MediaChunkIterator>? = null

    override fun isTrackExcluded(index: Int, nowMs: Long): Boolean {
        // The strategy applies only after cache-only mode has ended and before any chunk has
        // loaded.
        if (!selectCachedChunksOnly && abrStrategy != null && !state.hasLoadedFirstChunk) {
            val targetFormat = when (abrStrategy.type) {
                AbrStrategyType.PERFORMANCE -> {
                    // The base selection keeps tracks in decreasing bitrate order, so the last is
                    // the lowest bitrate.
                    trackGroup.getFormat(tracks.last())
                }

                AbrStrategyType.QUALITY -> {
                    trackGroup.getFormat(tracks.first())
                }

                AbrStrategyType.BANDWIDTH -> {
                    // Picks the first track whose known bitrate fits; e.g. with 5000, 2500 and 800
                    // kbps tracks, 3000 kbps picks 2500, while 500 kbps matches none and falls
                    // back to 800.
                    val bitrate = abrStrategy.metadata?.bitrate?.toLong()
                        ?: bandwidthMeter.getBitrateEstimate()
                    val trackIndex = tracks.find { index ->
                        val format = trackGroup.getFormat(index)
                        format.bitrate != -1 && format.bitrate <= bitrate
                    } ?: tracks.last()
                    trackGroup.getFormat(trackIndex)
                }
            }
            val selectedFormat = getFormat(index)

            // Every track except the target is excluded, forcing the base selection onto it.
            return selectedFormat != targetFormat
        }
        return super.isTrackExcluded(index, nowMs)
    }

    /**
     * Selections given the same instance see one another's first-load flag.
     */
    class AbrSharedState {
        var hasLoadedFirstChunk = false
    }

    /**
     * Must be assigned before updateSelectedTrack or a strategy check reads it, or an
     * UninitializedPropertyAccessException is thrown.
     */
    internal lateinit var state: AbrSharedState
    override fun updateSelectedTrack(
        playbackPositionUs: Long,
        bufferedDurationUs: Long,
        availableDurationUs: Long,
        queue: MutableList<out MediaChunk>,
        mediaChunkIterators: Array<out MediaChunkIterator>
    ) {
        // Buffered media or more than one queued chunk counts as a loaded first chunk.
        if (bufferedDurationUs > 0 || queue.size > 1) {
            state.hasLoadedFirstChunk = true
        }
        if (selectCachedChunksOnly) {
            foundCachedChunk = false
            this.queue = queue
            this.mediaChunkIterators = mediaChunkIterators
            super.updateSelectedTrack(
                playbackPositionUs,
                bufferedDurationUs,
                availableDurationUs,
                queue,
                mediaChunkIterators
            )
            this.queue = null
            this.mediaChunkIterators = null
            // A cached chunk was found, so the cache-only result stands.
            if (foundCachedChunk) {
                return
            }
            // No cached chunk: cache-only mode ends permanently, the iterators moved during the
            // first pass are rewound, and the base selection reruns under normal rules in this
            // same call.
            selectCachedChunksOnly = false
            mediaChunkIterators.forEach { it.reset() }
        }
        super.updateSelectedTrack(
            playbackPositionUs,
            bufferedDurationUs,
            availableDurationUs,
            queue,
            mediaChunkIterators
        )
    }

    /**
     * Factory whose defaults feed media3's adaptive selection, e.g. 10 s of buffer before a
     * quality increase and 70% of the estimated bandwidth.
     */
    internal class AbrTrackSelectionFactory(
        private val cache: Cache?,
        private val cacheKeyFactory: CacheKeyFactory = CacheKeyFactory.DEFAULT,
        private val minDurationForQualityIncreaseMs: Int =
            10_000,
        private val maxDurationForQualityDecreaseMs: Int =
            25_000,
        private val minDurationToRetainAfterDiscardMs: Int =
            25_000,
        private val maxWidthToDiscard: Int =
            1_279,
        private val maxHeightToDiscard: Int =
            719,
        private val bandwidthFraction: Float =
            .7f,
        private val bufferedFractionToLiveEdgeForQualityIncrease: Float =
            .75f,
        private val clock: Clock = Clock.DEFAULT
    ) : AdaptiveTrackSelection.Factory(
        minDurationForQualityIncreaseMs,
        maxDurationForQualityDecreaseMs,
        minDurationToRetainAfterDiscardMs,
        maxWidthToDiscard,
        maxHeightToDiscard,
        bandwidthFraction,
        bufferedFractionToLiveEdgeForQualityIncrease,
        clock
    ) {
        /**
         * Read when each selection is created, so a later change affects only selections made
         * afterwards.
         */
        var abrStrategy: AbrStrategyConfiguration? = null

        override fun createAdaptiveTrackSelection(
            group: TrackGroup,
            tracks: IntArray,
            type: Int,
            bandwidthMeter: BandwidthMeter,
            adaptationCheckpoints: ImmutableList<AdaptiveTrackSelection.AdaptationCheckpoint>
        ): AdaptiveTrackSelection {
            return AbrTrackSelection(
                cache = cache,
                cacheKeyFactory = cacheKeyFactory,
                abrStrategy = abrStrategy,
                group = group,
                tracks = tracks,
                type = type,
                bandwidthMeter = bandwidthMeter,
                minDurationForQualityIncreaseMs.toLong(),
                maxDurationForQualityDecreaseMs.toLong(),
                minDurationToRetainAfterDiscardMs.toLong(),
                maxWidthToDiscard,
                maxHeightToDiscard,
                bandwidthFraction,
                bufferedFractionToLiveEdgeForQualityIncrease,
                adaptationCheckpoints,
                clock
            )
        }
    }

}
