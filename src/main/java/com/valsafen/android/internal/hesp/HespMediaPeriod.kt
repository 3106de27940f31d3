package com.valsafen.android.internal.hesp

import androidx.media3.common.C
import androidx.media3.common.TrackGroup
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.source.DefaultCompositeSequenceableLoaderFactory
import androidx.media3.exoplayer.source.EmptySampleStream
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SequenceableLoader
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import com.valsafen.android.api.source.TypedSource

/**
 * The period of a HESP presentation. Each selected video or audio group gets its own
 * [HespChunkSource]; the caption and timecode groups embedded in a video group are read from the
 * chunk source of that video group.
 *
 * @param manifestLoader the loader of the manifest, whose errors are the preparation errors.
 */
internal class HespMediaPeriod(
    presentation: Presentation,
    typedSource: TypedSource,
    private val manifestLoader: Loader,
    private val allocator: Allocator,
    private val dataSourceFactory: DataSource.Factory,
    private val drmSessionManager: DrmSessionManager,
    private val drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    private val mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher,
    private val clock: Clock,
    private val serverLivePointTracker: ServerLivePointTracker,
    private val transferListener: TransferListener,
) : MediaPeriod, SequenceableLoader.Callback<HespChunkSource> {

    // Video qualities are not capped here; the track selector applies the bitrate limits.
    private val tracksModel = PresentationTrackGroups(presentation, Double.MAX_VALUE)
    private var callback: MediaPeriod.Callback? = null
    // Each chunk source with the group it loads, and each embedded stream with its chunk source.
    private var chunkSources = mapOf<HespChunkSource, TrackGroup>()
    private val embeddedStreams = mutableMapOf<SampleStream, HespChunkSource>()
    private var compositeLoader: SequenceableLoader = DefaultCompositeSequenceableLoaderFactory().empty()

    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
        this.callback = callback
        // The track groups come from the manifest, which is loaded before the period is created.
        callback.onPrepared(this)
    }

    override fun maybeThrowPrepareError() {
        manifestLoader.maybeThrowError()
    }

    override fun getTrackGroups(): TrackGroupArray = tracksModel.trackGroups

    override fun selectTracks(
        selections: Array<out ExoTrackSelection?>,
        mayRetainStreamFlags: BooleanArray,
        streams: Array<SampleStream?>,
        streamResetFlags: BooleanArray,
        positionUs: Long,
    ): Long {
        val sources = chunkSources.toMutableMap()
        // Drop the streams that are deselected or may not be kept, the embedded ones with their
        // chunk source.
        for (i in selections.indices) {
            val stream = streams[i]
            if (stream is HespChunkSource && (selections[i] == null || !mayRetainStreamFlags[i])) {
                stream.release()
                sources.remove(stream)
                streams[i] = null
            }
        }
        for (i in selections.indices) {
            val stream = streams[i] ?: continue
            if (stream !is HespChunkSource && (selections[i] == null || !mayRetainStreamFlags[i] ||
                    embeddedStreams[stream] !in sources)) {
                embeddedStreams.remove(stream)
                streams[i] = null
            }
        }
        // One chunk source per selected video or audio group.
        for (i in selections.indices) {
            val selection = selections[i] ?: continue
            if (tracksModel.isEmbeddedTrackGroup(selection.trackGroup)) continue
            val stream = streams[i]
            if (stream is HespChunkSource) {
                stream.updateTrackSelection(selection)
                continue
            }
            streams[i] = HespChunkSource(
                selection.trackGroup.type,
                positionUs,
                this,
                selection,
                serverLivePointTracker,
                clock,
                dataSourceFactory,
                transferListener,
                loadErrorHandlingPolicy,
                mediaSourceEventDispatcher,
                allocator,
                drmSessionManager,
                drmEventDispatcher,
                tracksModel.getEmbeddedCaptions(selection.trackGroup),
                tracksModel.getEmbeddedTimecodes(selection.trackGroup),
                tracksModel,
            ).also { sources[it] = selection.trackGroup }
            streamResetFlags[i] = true
        }
        // Embedded caption and timecode groups, read from the chunk source of their video group.
        for (i in selections.indices) {
            val selection = selections[i] ?: continue
            if (streams[i] != null || !tracksModel.isEmbeddedTrackGroup(selection.trackGroup)) continue
            val parent = tracksModel.getParentOfEmbeddedTrackGroup(selection.trackGroup)
            val source = sources.entries.firstOrNull { it.value == parent }?.key
            streams[i] = source?.getEmbeddedSampleStream(selection.trackGroup)
                ?.also { embeddedStreams[it] = source } ?: EmptySampleStream()
            streamResetFlags[i] = true
        }
        chunkSources = sources
        compositeLoader = DefaultCompositeSequenceableLoaderFactory().create(
            sources.keys.toList(),
            sources.keys.map { listOf(it.getPrimaryTrackType()) },
        )
        return positionUs
    }

    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
        chunkSources.keys.forEach { it.discardBuffer(positionUs, toKeyframe) }
    }

    override fun readDiscontinuity(): Long = C.TIME_UNSET

    override fun seekToUs(positionUs: Long): Long {
        chunkSources.keys.forEach { it.seekToUs(positionUs) }
        return positionUs
    }

    override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long =
        chunkSources.keys.firstOrNull()?.getAdjustedSeekPositionUs(positionUs, seekParameters) ?: positionUs

    override fun getBufferedPositionUs(): Long = compositeLoader.bufferedPositionUs

    override fun getNextLoadPositionUs(): Long = compositeLoader.nextLoadPositionUs

    override fun continueLoading(loadingInfo: LoadingInfo): Boolean {
        // Each chunk source re-evaluates its quality before the next chunk is requested.
        chunkSources.keys.forEach { it.triggerAbr() }
        return compositeLoader.continueLoading(loadingInfo)
    }

    override fun isLoading(): Boolean = compositeLoader.isLoading

    override fun reevaluateBuffer(positionUs: Long) {
        compositeLoader.reevaluateBuffer(positionUs)
    }

    override fun onContinueLoadingRequested(source: HespChunkSource) {
        callback?.onContinueLoadingRequested(this)
    }

    fun release() {
        chunkSources.keys.forEach { it.release() }
        chunkSources = emptyMap()
        embeddedStreams.clear()
        callback = null
    }
}
