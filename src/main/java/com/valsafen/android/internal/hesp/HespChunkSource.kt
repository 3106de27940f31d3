/*
 * Loads one HESP media track into media3 sample queues and serves the primary queue as a
 * SampleStream. continueLoading first requests an initialization segment for the selected quality
 * at nextLoadPosition. After that it requests continuation chunks, taking the number and byte
 * offset from the stored HSPC index or from the latest EMSG data, and each finished or cancelled
 * load asks the callback for the next one. A FragmentedMp4Extractor parses the bytes into the
 * primary and embedded-caption queues, while its EMSG output is given the timecodes queue and
 * passes timestamps back through handleTimestamps to the live-point tracker. hasInitializer,
 * hspcIndex and nextLoadPosition are the shared load state; seekToUs and a format change in
 * updateTrackSelection reset them, so the next load starts again with an initialization segment.
 */
package com.valsafen.android.internal.hesp

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SequenceableLoader
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.SubtitleParser
import com.valsafen.android.internal.player.media3.DataSpecMetadata
import com.valsafen.android.internal.player.media3.formats
import java.io.IOException
import java.util.Collections
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A [SequenceableLoader] and a [SampleStream] that loads media from a HESP server.
 *
 * [SequenceableLoader.Callback] 用以通知 media source 继续加载下一分块。
 *
 * 通过检查首部以及 EMSG 来决定是否获取 HESP 下一分块
 *
 * @param primaryTrackType 此轨道的类型。
 * @param nextLoadPosition 开始加载的位置（微秒）
 *
 */
class HespChunkSource(
    private val primaryTrackType: Int,
    nextLoadPosition: Long,
    private val callback: SequenceableLoader.Callback<HespChunkSource>,

    trackSelection: ExoTrackSelection, // 当前的轨道选择。

    private val serverLivePointTracker: ServerLivePointTracker,
    private val clock: Clock,

    private val dataSourceFactory: DataSource.Factory,
    private val transferListener: TransferListener,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    private val mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher,

    allocator: Allocator,
    drmSessionManager: DrmSessionManager,
    drmEventDispatcher: DrmSessionEventListener.EventDispatcher,

    private val embeddedCaptions: TrackGroup?,
    private val embeddedTimecodes: TrackGroup?,
    private val tracksModel: PresentationTrackGroups,
) : SampleStream, SequenceableLoader, TimestampsHandler, Loader.Callback<SegmentLoader> {

    /**
     * Replaced by updateTrackSelection. triggerAbr updates this object in place and then reads its
     * selected format.
     */
    private var trackSelection: ExoTrackSelection = trackSelection

    /**
     * 音轨结构
     */
    private var format: Format = trackSelection.getTrackGroup().getFormat(trackSelection.getSelectedIndexInTrackGroup())

    /**
     * @return 此轨道的类型。
     */
    fun getPrimaryTrackType(): Int {
        return primaryTrackType
    }

    private val loader = Loader("HespSampleStream") // 用以异步获取分块。

    override fun isLoading(): Boolean = loader.isLoading

    /**
     * 获取【下一分块的加载位置】
     */
    override fun getNextLoadPositionUs(): Long = nextLoadPosition

    /**
     * 开始加载下一分块：先请求初始化段，之后请求续传分块。
     * @return True 表示已开始新的加载
     */
    override fun continueLoading(loadingInfo: LoadingInfo): Boolean {
        // No second load starts while one is in flight (the same check isLoading() reports) or
        // once loader.hasFatalError() holds, so at most one SegmentLoader is ever queued.
        if (loader.isLoading || loader.hasFatalError()) {
            // 加载器正在加载，或 已经放弃加载。
            return false
        }

        // When the current format maps to no quality, nothing is loaded and the caller is told no
        // load started.
        val selectedQuality = tracksModel.formatToQuality(format) ?: return false

        val loadable: SegmentLoader = // 是否还没有调用从服务端获取初始化段的请求？
            if (hasInitializer == false) {
                // The initialization URL depends on the start position, given as a Duration: a
                // nextLoadPosition of 3_000_000 µs becomes 3 s.
                val uri = selectedQuality.initializationUrl(getNextLoadPositionUs().toDuration(DurationUnit.MICROSECONDS))
                // A null URI throws IllegalStateException here, before any state changes.
                Assertions.checkStateNotNull(uri, "The uri must be set.")
                // 从服务端获取【初始化段】
                val initializationDataSpec = DataSpec(
                    uri,
                    0L,
                    1, // GET
                    null,
                    Collections.emptyMap(),
                    0L,
                    -1L,
                    null,
                    0,
                    DataSpecMetadata(C.DATA_TYPE_MEDIA_INITIALIZATION, primaryTrackType),
                )

                // This is set as soon as the request is built, so the next call takes the
                // continuation branch. That call cannot come while this load runs, because of the
                // isLoading check above.
                hasInitializer = true
                SegmentLoader(
                    dataSourceFactory = dataSourceFactory,
                    dataSpec = initializationDataSpec,
                    extractor = extractor,
                    transferListener = transferListener,
                    trackFormat = format,
                    trackSelection = trackSelection,
                    C.DATA_TYPE_MEDIA_INITIALIZATION,
                )
            } else {
                // The stored index wins. EMSG data is only consulted when the stored index is
                // null, which happens at start, after a seek and after a format change. With
                // neither source available, no load starts until an EMSG carrying the index
                // arrives.
                val hspcIndex = hspcIndex
                    ?: emsgOutput.emsgInitData // 获取最新的 EMSG 中，包含 HSPC 索引信息的内容。
                        ?.let { HspcIndex.from(it) }
                    ?: return false

                // The continuation URL is chosen by the index number alone; the offset is applied
                // below as the DataSpec position.
                val continuationUri = selectedQuality.continuationUrl(hspcIndex.number)
                Assertions.checkStateNotNull(continuationUri, "The uri must be set.")

                // 从索引给出的偏移处请求续传分块
                val continuationDataSpec = DataSpec(
                    continuationUri,
                    0L,
                    1, // GET
                    null,
                    Collections.emptyMap(),
                    hspcIndex.offset ?: 0L,
                    -1L,
                    null,
                    0,
                    DataSpecMetadata(C.DATA_TYPE_MEDIA, primaryTrackType, true),
                )

                // Example: index number 41 with offset 1200 requests chunk 41 from byte 1200. The
                // next request, unless reset in the meantime, is chunk 42 from byte 0.
                this.hspcIndex = HspcIndex(hspcIndex.number + 1, 0) // 增加索引值

                SegmentLoader(
                    dataSourceFactory = dataSourceFactory,
                    dataSpec = continuationDataSpec,
                    extractor = extractor,
                    transferListener = transferListener,
                    trackFormat = format,
                    trackSelection = trackSelection,
                    C.DATA_TYPE_MEDIA,
                )
            }

        // The last argument is the Loader's default minimum retry count. The Loader calls back
        // into this object's onLoad* methods.
        loader.startLoading(loadable, this, 6)

        return true
    }

    override fun onLoadStarted(loadable: SegmentLoader, elapsedRealtimeMs: Long, loadDurationMs: Long, retryCount: Int) {
        // no impl
    }

    override fun onLoadCompleted(loadable: SegmentLoader, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        // The event info comes from the loader's data source: last opened URI, response headers
        // and bytes read. The cancel and error handlers build it the same way.
        val eventInfo = LoadEventInfo(loadable.getLoadTaskId(), loadable.getDataSpec(), loadable.getDataSource().lastOpenedUri, loadable.getDataSource().lastResponseHeaders, elapsedRealtimeMs, loadDurationMs, loadable.getDataSource().bytesRead)

        // Tells the error policy this task is finished, so it can drop whatever it holds for that
        // task id.
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.getLoadTaskId())

        mediaSourceEventDispatcher.loadCompleted(
            eventInfo,
            loadable.getDataType(),
            primaryTrackType,
            loadable.getTrackFormat(),
            loadable.getTrackSelection().getSelectionReason(),
            loadable.getTrackSelection().getSelectionData(),
            C.TIME_UNSET,
            C.TIME_UNSET,
        )

        // This drives the chain of loads: initialization segment, then continuation, then the next
        // continuation, each started by continueLoading.
        callback.onContinueLoadingRequested(this) // 请求继续加载下一分块
    }

    /**
     * seekToUs and updateTrackSelection reach this through cancelLoading with released false. The
     * state they reset decides what the load requested afterwards asks for.
     */
    override fun onLoadCanceled(loadable: SegmentLoader, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {
        val eventInfo = LoadEventInfo(loadable.getLoadTaskId(), loadable.getDataSpec(), loadable.getDataSource().lastOpenedUri, loadable.getDataSource().lastResponseHeaders, elapsedRealtimeMs, loadDurationMs, loadable.getDataSource().bytesRead)

        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.getLoadTaskId())

        mediaSourceEventDispatcher.loadCanceled(
            eventInfo,
            loadable.getDataType(), // Chunk 类型
            primaryTrackType,
            loadable.getTrackFormat(), // 轨道格式
            loadable.getTrackSelection().getSelectionReason(), // 轨道选择参数
            loadable.getTrackSelection().getSelectionData(), // 轨道选择附加数据
            C.TIME_UNSET,
            C.TIME_UNSET,
        )

        // A load cancelled by release starts nothing more.
        if (released) return

        // 被取消的加载可能留下不完整的解析状态，换用新的解封装器
        extractor = FragmentedMp4Extractor(
            SubtitleParser.Factory.UNSUPPORTED,
            0,
            null,
            null,
            embeddedCaptions?.formats ?: emptyList(),
            emsgOutput,
        ).also { it.init(extractorOutput) }

        callback.onContinueLoadingRequested(this)
    }

    /**
     * Example: errorCount 7 gives DONT_RETRY without asking the policy. errorCount 3, with the
     * policy answering 2000, retries after 2000 ms and keeps the error count.
     */
    override fun onLoadError(
        loadable: SegmentLoader,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int,
    ): Loader.LoadErrorAction {
        val eventInfo = LoadEventInfo(loadable.getLoadTaskId(), loadable.getDataSpec(), loadable.getDataSource().lastOpenedUri, loadable.getDataSource().lastResponseHeaders, elapsedRealtimeMs, loadDurationMs, loadable.getDataSource().bytesRead)
        val retry: Loader.LoadErrorAction =
            if (errorCount > 6) {
                // 超过重试上限，不再重试
                Loader.DONT_RETRY
            } else {
                loadErrorHandlingPolicy.getRetryDelayMsFor(
                    LoadErrorHandlingPolicy.LoadErrorInfo(
                        eventInfo,
                        MediaLoadData(loadable.getDataType()),
                        error,
                        errorCount,
                    ),
                ).let { // 获取重试延迟
                    // C.TIME_UNSET from the policy means it will not retry. Any other value is the
                    // delay in milliseconds.
                    if (it != C.TIME_UNSET) Loader.createRetryAction(false, it) else Loader.DONT_RETRY
                }
            }

        // A failure counts as final whenever no retry is scheduled.
        val shouldTriggerFallback = !retry.isRetry

        mediaSourceEventDispatcher.loadError(
            eventInfo, loadable.getDataType(),
            primaryTrackType,
            loadable.getTrackFormat(),
            loadable.getTrackSelection().getSelectionReason(),
            loadable.getTrackSelection().getSelectionData(),
            C.TIME_UNSET,
            C.TIME_UNSET,
            error,
            shouldTriggerFallback,
        )

        // 是否不再尝试重新加载？
        if (shouldTriggerFallback) {
            // Only a final failure concludes the task. A retry keeps the same task id open with
            // the policy.
            loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.getLoadTaskId()) // 通知错误处理策略该加载任务已结束
        }

        return retry

    }

    /**
     * Time of the last sample read from the primary queue. triggerAbr uses it as the playback
     * position.
     */
    private var currentPositionUs: Long = 0L

    /**
     * 音頻/视频播放缓冲器
     */
    private val primarySampleQueue: SampleQueue = SampleQueue.createWithDrm(allocator, drmSessionManager, drmEventDispatcher)
    /**
     * Both embedded queues are created even when their track groups are null. They then receive no
     * samples, apart from what the extractor or the EMSG output writes.
     */
    private val embeddedCaptionsSampleQueue: SampleQueue = SampleQueue.createWithDrm(allocator, drmSessionManager, drmEventDispatcher) // 内嵌字幕的样本队列。
    private val embeddedTimecodesSampleQueue: SampleQueue = SampleQueue.createWithDrm(allocator, drmSessionManager, drmEventDispatcher) // 内嵌时间码的样本队列。

    /**
     * 返回主样本队列已缓冲到的位置
     * Never below nextLoadPosition: an empty queue's Long.MIN_VALUE is C.TIME_END_OF_SOURCE to media3.
     */
    override fun getBufferedPositionUs(): Long = primarySampleQueue.largestQueuedTimestampUs.coerceAtLeast(nextLoadPosition)

    /**
     * Passes loadingFinished false, so readiness depends only on queued samples and DRM state.
     */
    override fun isReady(): Boolean = primarySampleQueue.isReady(false)

    /**
     * Load errors are thrown first, then errors from the primary queue, such as DRM session
     * errors.
     */
    override fun maybeThrowError() {
        loader.maybeThrowError()
        primarySampleQueue.maybeThrowError()
    }

    override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int {
        // loadingFinished is false, so an empty queue yields nothing to read rather than end of
        // stream.
        return primarySampleQueue.read(formatHolder, buffer, readFlags, false).also {
            if (it == C.RESULT_FORMAT_READ) {
                // Decorate the format for sample queue to expose our format
                formatHolder.format?.let { sampleFormat -> formatHolder.format = sampleFormat.withManifestFormatInfo(format) }
            }
            // Only a real buffer read moves the playback position; format reads and empty reads
            // leave it alone.
            if (it == C.RESULT_BUFFER_READ) {
                currentPositionUs = buffer.timeUs
            }
        }
    }

    override fun skipData(positionUs: Long): Int {
        // allowEndOfQueue is false, so the skip stops at the last queued sample. The count skipped
        // is what this method returns.
        val primaryAmount = primarySampleQueue.getSkipCount(positionUs, false)
        primarySampleQueue.skip(primaryAmount)
        return primaryAmount
    }

    /**
     * Discards on all three queues up to positionUs, back to a keyframe, and never past each
     * queue's read position.
     */
    override fun reevaluateBuffer(positionUs: Long) {
        primarySampleQueue.discardTo(positionUs, true, true)
        embeddedCaptionsSampleQueue.discardTo(positionUs, true, true)
        embeddedTimecodesSampleQueue.discardTo(positionUs, true, true)
    }

    /**
     * Same as reevaluateBuffer, except the caller decides whether the cut is moved back to a
     * keyframe.
     */
    fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
        primarySampleQueue.discardTo(positionUs, toKeyframe, true)
        embeddedCaptionsSampleQueue.discardTo(positionUs, toKeyframe, true)
        embeddedTimecodesSampleQueue.discardTo(positionUs, toKeyframe, true)
    }

    /**
     * Groups are matched by equality. Any group other than the two embedded ones throws.
     */
    fun getEmbeddedSampleStream(trackGroup: TrackGroup): SampleStream {
        return when (trackGroup) {
            embeddedCaptions -> SampleQueueStream(embeddedCaptionsSampleQueue)
            embeddedTimecodes -> SampleQueueStream(embeddedTimecodesSampleQueue)
            else -> throw Exception("Unreachable")
        }
    }

    fun release() {
        // The queues drop their samples and DRM sessions here, on the playback thread, and give
        // back the rest once the last load has stopped writing to them.
        primarySampleQueue.preRelease()
        embeddedCaptionsSampleQueue.preRelease()
        embeddedTimecodesSampleQueue.preRelease()
        loader.release {
            primarySampleQueue.release()
            embeddedCaptionsSampleQueue.release()
            embeddedTimecodesSampleQueue.release()
        }
    }

    fun seekToUs(positionUs: Long) {
        // Cancelling makes onLoadCanceled create a new extractor and request another load. That
        // load uses the fields reset below.
        if (loader.isLoading) loader.cancelLoading()

        // reset(false) keeps each queue's upstream format, so the timecodes format set at
        // construction survives a seek.
        primarySampleQueue.reset(false)
        embeddedCaptionsSampleQueue.reset(false)
        embeddedTimecodesSampleQueue.reset(false)

        currentPositionUs = positionUs
        // With the index cleared as well, the next load is an initialization segment at
        // positionUs, and continuations then use fresh EMSG data.
        hasInitializer = false
        hspcIndex = null
        nextLoadPosition = positionUs
    }

    // 轨道选择，ABR 算法等

    /**
     * Returns the requested position unchanged.
     */
    fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long {
        return positionUs
    }

    /**
     * 根据当前的缓冲情况重新评估轨道选择。
     */
    fun triggerAbr() {
        // Once loading has failed for good, the selection is left as it is.
        if (loader.hasFatalError()) return

        // Example: buffered to 12_000_000 µs, playing at 10_500_000 µs gives 1_500_000 µs. The
        // result is clamped at 0 if reads run ahead of the buffer.
        val bufferedDuration = (getBufferedPositionUs() - currentPositionUs).coerceAtLeast(0L)
        // The same duration is passed as buffered and as available. An empty chunk queue and one
        // empty iterator are given, since this source keeps no chunk list.
        trackSelection.updateSelectedTrack(
            /* playbackPositionUs= */ currentPositionUs,
            /* bufferedDurationUs= */ bufferedDuration,
            /* availableDurationUs= */ bufferedDuration,
            /* queue= */ emptyList(),
            /* mediaChunkIterators= */ arrayOf(MediaChunkIterator.EMPTY),
        )

        // Passes the same selection object again so a change in its selected format triggers the
        // reset in updateTrackSelection.
        updateTrackSelection(trackSelection)
    }

    fun updateTrackSelection(selection: ExoTrackSelection) {
        // The selection is stored even when the format is unchanged.
        this.trackSelection = selection

        val newFormat = selection.getTrackGroup().getFormat(selection.getSelectedIndexInTrackGroup())
        // Equal formats keep the running load and the current index. Only a real change restarts
        // loading.
        if (format == newFormat) return

        if (loader.isLoading) loader.cancelLoading() // 取消正在进行的加载。

        format = newFormat
        // The next load requests the new quality's initialization segment at nextLoadPosition.
        hasInitializer = false

        hspcIndex = null // 索引信息只针对原有格式有效。
    }

    // 处理 EMSG 中的时间戳

    override fun handleTimestamps(dts: Duration, ingest: Duration, engineLatency: Duration) {
        // Adding the server clock offset to ingest turns it into local absolute time. For example,
        // an offset of 2 s and ingest of 100 s give 102 s, paired with dts as server media time.
        val serverClockOffset = clock.serverOffset // 服务端时钟偏移

        val selectedTrackType = trackSelection.getTrackGroup().type

        // Only video updates the video reference. Audio and every other track type update the
        // audio reference.
        when (selectedTrackType) {
            C.TRACK_TYPE_VIDEO -> {
                serverLivePointTracker.setLocalAbsoluteTimeAndServerMediaTimeEmsgVideoReference(
                    serverClockOffset + ingest,
                    dts,
                )
            }

            else -> {
                serverLivePointTracker.setLocalAbsoluteTimeAndServerMediaTimeEmsgAudioReference(
                    serverClockOffset + ingest,
                    dts,
                )
            }
        }
    }

    /**
     * 下一次续传请求使用的 HSPC 索引
     */
    private var hspcIndex: HspcIndex? = null

    /**
     * 下一分块的开始加载位置（微秒）
     */
    private var nextLoadPosition: Long = nextLoadPosition

    /**
     * 是否已请求过初始化段
     */
    private var hasInitializer: Boolean = false

    /**
     * continueLoading reads this output's emsgInitData. It is also handed this source and the
     * timecodes queue.
     */
    private val emsgOutput: EventMessageTrackOutput = EventMessageTrackOutput(this, embeddedTimecodesSampleQueue)

    // 解封装器，解封装后的样本写入对应的样本队列。

    private var extractor: FragmentedMp4Extractor = FragmentedMp4Extractor(
        SubtitleParser.Factory.UNSUPPORTED,
        0,
        null,
        null,
        embeddedCaptions?.formats ?: emptyList(),
        emsgOutput,
    )

    /**
     * Kotlin runs initializers in declaration order. The queues and emsgOutput above already exist
     * when this block and the extractor initializer run.
     */
    init {
        // Until a sample is read, playback is where loading starts, with nothing buffered ahead.
        currentPositionUs = nextLoadPosition
        // 为内嵌时间码的样本队列设置格式
        embeddedTimecodes?.let {
            // The timecodes queue gets its format up front from the group's first format. This is
            // done before any sample is written.
            embeddedTimecodesSampleQueue.format(it.getFormat(0))
        }
    }

    /**
     * Each track call returns a new wrapper. Text tracks go to the captions queue, and every other
     * type goes to the primary queue.
     */
    private val extractorOutput = object : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput {
            return if (type == C.TRACK_TYPE_TEXT) {
                SampleQueueTrackOutput(embeddedCaptionsSampleQueue)
            } else {
                PrimarySampleQueueTrackOutput(primarySampleQueue)
            }
        }

        override fun endTracks() {}

        // The extractor's seek map is ignored; seeking goes through seekToUs and a fresh
        // initialization request.
        override fun seekMap(seekMap: SeekMap) {}
    }

    /**
     * This must follow the extractorOutput property. Declared earlier, it would pass a
     * not-yet-initialized output to the extractor.
     */
    init {
        extractor.init(extractorOutput)
    }

    /**
     * Forwards every TrackOutput call to one SampleQueue and ignores durations.
     */
    open class SampleQueueTrackOutput(private val sampleQueue: SampleQueue) : TrackOutput {
        override fun format(format: Format) = sampleQueue.format(format)
        override fun durationUs(durationUs: Long) {}
        /**
         * The overloads without a data part pass 0, which is TrackOutput.SAMPLE_DATA_PART_MAIN.
         */
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean): Int = sampleData(input, length, allowEndOfInput, 0)
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, externalDataType: Int): Int = sampleQueue.sampleData(input, length, allowEndOfInput, externalDataType)
        override fun sampleData(data: ParsableByteArray, length: Int) = sampleData(data, length, 0)
        override fun sampleData(data: ParsableByteArray, length: Int, externalDataType: Int) = sampleQueue.sampleData(data, length, externalDataType)
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) = sampleQueue.sampleMetadata(timeUs, flags, size, offset, cryptoData)
    }

    /**
     * Inner so that it can write nextLoadPosition in the outer source.
     */
    inner class PrimarySampleQueueTrackOutput(sampleQueue: SampleQueue) : SampleQueueTrackOutput(sampleQueue) {
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean): Int = sampleData(input, length, allowEndOfInput, 0)
        override fun sampleData(data: ParsableByteArray, length: Int) = sampleData(data, length, 0)
        override fun durationUs(durationUs: Long) {}
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            super.sampleMetadata(timeUs, flags, size, offset, cryptoData)
            // Example: a sample at 5_040_000 µs sets nextLoadPosition to 5_040_000.
            // getNextLoadPositionUs then reports that value, and getBufferedPositionUs never goes
            // below it. The sample is queued first.
            nextLoadPosition = timeUs
        }
    }
}

/**
 * A [DataSpec] from all its fields; media3 keeps that constructor private, so it goes through the
 * builder.
 */
private fun DataSpec(
    uri: android.net.Uri,
    uriPositionOffset: Long,
    httpMethod: Int,
    httpBody: ByteArray?,
    httpRequestHeaders: Map<String, String>,
    position: Long,
    length: Long,
    key: String?,
    flags: Int,
    customData: Any?,
): DataSpec = DataSpec.Builder().setUri(uri).setUriPositionOffset(uriPositionOffset).setHttpMethod(httpMethod)
    .setHttpBody(httpBody).setHttpRequestHeaders(httpRequestHeaders).setPosition(position).setLength(length)
    .setKey(key).setFlags(flags).setCustomData(customData).build()
