/*
 * Builds thumbnail cues for a metadata text track from the segment index of a DASH manifest, each
 * time the timeline updates while the track is not disabled. handleTimeLineUpdate cancels the
 * previous job, waits for it, then runs collectThumbnailCues on the Default dispatcher and adds
 * the result to the track on Main. collectThumbnailCues picks one adaptation set per period, reads
 * the tile grid from an essential property, and hands each segment to createThumbnailCues.
 * createThumbnailCues splits the segment into one cue per grid cell, each pointing at a region of
 * the tile image. Failures in the shared scope reach ThumbnailExceptionHandler, and destroy
 * cancels all pending work.
 */
@file:JvmName("ThumbnailDimensions")

package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.TrackGroup
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.dash.manifest.DashManifest
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.player.track.nextTrackUid
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.player.track.texttrack.cue.Cue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * [ExoThumbnailTrackAdapter] is the [TextTrackImpl.Adapter] for the thumbnails text track linked to
 * a [Tracks.Group], exposed with the [TextTrackKind.METADATA] kind.
 *
 * It parses the thumbnails from the [DashManifest] adaptation set matching the [mediaTrackGroup],
 * or else from the first image adaptation set of each period.
 */
internal class ExoThumbnailTrackAdapter(
    trackGroup: Tracks.Group,
) : TextTrackImpl.Adapter {

    /**
     * Most recent cue-building job. Each update cancels it, and the new job joins it before
     * reading the track's cues, so two jobs never build from the same last cue.
     */
    var updateJob: Job? = null

    /**
     * Underlying [TrackGroup] of the thumbnails track.
     */
    val mediaTrackGroup = trackGroup.mediaTrackGroup
    /**
     * Registered under CoroutineExceptionHandler's key so the coroutine machinery finds it in the
     * scope context; it marks the track as errored on failure.
     */
    val exceptionHandler: CoroutineExceptionHandler = ThumbnailExceptionHandler(
        key = CoroutineExceptionHandler,
        adapter = this,
    )
    /**
     * Main keeps track reads and writes on the main thread. SupervisorJob stops one failed job
     * from cancelling the scope, so later updates can still launch.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob() + exceptionHandler)
    /**
     * Id and language come from the group's first format, and the track reports LOADED from the
     * start.
     */
    val track = TextTrackImpl(
        id = mediaTrackGroup.getFormat(0).id,
        uid = nextTrackUid(),
        label = "thumbnails",
        language = mediaTrackGroup.getFormat(0).language,
        kind = TextTrackKind.METADATA.type,
        inBandMetadataTrackDispatchType = "",
        readyState = TextTrackReadyState.LOADED,
        type = TextTrackType.NONE,
        adapter = this,
    )

    /**
     * The track is notified only on a real change, so setting the same mode again does nothing.
     */
    override var mode: TextTrackMode = TextTrackMode.DISABLED
        set(value) {
            if (field == value) return
            field = value
            track.change()
        }

    /**
     * For each period, uses the adaptation set whose id matches the group id, or else the first
     * image set. Periods with no representation or segment index are skipped. Only segments ending
     * at or after lastTileStartTime produce cues, so tiles already on the track are not rebuilt.
     */
    fun collectThumbnailCues(window: Timeline.Window, manifest: DashManifest, lastTileStartTime: Duration): List<Cue> {
        val list = mutableListOf<Cue>()
        for (periodIndex in 0 until manifest.periodCount) {
            val period = manifest.getPeriod(periodIndex)
            val adaptationSet = period.adaptationSets.firstOrNull { it.id.toString() == mediaTrackGroup.id }
                ?: period.adaptationSets.firstOrNull {
                    it.type == C.TRACK_TYPE_IMAGE
                }
                ?: continue
            val representation = adaptationSet.representations.firstOrNull() ?: continue
            val segmentIndex = representation.index ?: continue
            // Falls back to an empty base when none is listed, and segment URLs are resolved
            // against this base.
            val baseUrl = representation.baseUrls.firstOrNull()?.url.orEmpty()
            val format = representation.format
            val width = format.width
            // The grid is read from the first essential property with either scheme whose value is
            // "<columns>x<rows>", so "10x5" gives 10 columns and 5 rows. A missing or non-matching
            // value gives 1x1, which means one thumbnail per segment.
            val thumbnailDimensions = representation.essentialProperties.firstNotNullOfOrNull { descriptor ->
                if (descriptor.schemeIdUri == THUMBNAIL_TILE_SCHEME_ID_URI ||
                    descriptor.schemeIdUri == INVALIDLY_USED_SCHEME_ID_OF_DASH_IF_SAMPLE_STREAMS) {
                    val value = descriptor.value.orEmpty()
                    THUMBNAIL_DIMENSION_REGEX.matchEntire(value)?.let { match ->
                        match.groupValues[1].toInt() to match.groupValues[2].toInt()
                    }
                } else {
                    null
                }
            } ?: (1 to 1)
            val (horizontalAmount, verticalAmount) = thumbnailDimensions

            val periodStartTime = period.startMs.milliseconds
            val periodDurationMs = manifest.getPeriodDurationMs(periodIndex)
            // An unset duration becomes zero, which the loop below reads as "no cap at the period
            // end".
            val periodEndTime = if (periodDurationMs == C.TIME_UNSET) {
                Duration.ZERO
            } else {
                periodStartTime + periodDurationMs.milliseconds
            }

            // Get segment timing information
            val periodDurationUs = manifest.getPeriodDurationUs(periodIndex)
            // Starts at the first segment available at the window's current wall-clock time;
            // segmentCount is an exclusive end number, not a count.
            var segmentNum = segmentIndex.getFirstAvailableSegmentNum(periodDurationUs, window.currentUnixTimeMs)
            val segmentCount = segmentNum + segmentIndex.getAvailableSegmentCount(periodDurationUs, window.currentUnixTimeMs)

            while (segmentNum < segmentCount) {
                val startTime = periodStartTime + segmentIndex.getTimeUs(segmentNum).microseconds
                val segmentDurationUs = segmentIndex.getDurationUs(segmentNum, periodDurationUs)
                // A segment of unknown duration ends the walk for this period, and any later
                // segments in it are skipped.
                if (segmentDurationUs == C.TIME_UNSET) break
                val segmentDuration = segmentDurationUs.microseconds
                // The upper bound is the period end. When the period duration is unset,
                // periodEndTime is zero, so the segment's own end is used.
                val endTime = (startTime + segmentDuration).let { if (periodEndTime == Duration.ZERO) it else it.coerceAtMost(periodEndTime) }
                // If the last cue starts at 30 s, a segment spanning 28–32 s is kept (32 ≥ 30),
                // while one spanning 20–24 s is dropped.
                if (endTime >= lastTileStartTime) {
                    val tileURL = segmentIndex.getSegmentUrl(segmentNum).resolveUriString(baseUrl)
                    list += createThumbnailCues(
                        tileStartTime = startTime.toDouble(DurationUnit.SECONDS),
                        tileEndTime = endTime.toDouble(DurationUnit.SECONDS),
                        tileURL = tileURL,
                        tileWidth = width,
                        tileHeight = format.height,
                        amountOfHorizontalThumbnails = horizontalAmount,
                        amountOfVerticalThumbnails = verticalAmount,
                        defaultSegmentDuration = segmentDuration.toDouble(DurationUnit.SECONDS)
                    )
                }
                segmentNum++
            }
        }
        return list
    }

    /**
     * Splits a tile into cells in row-major order, each lasting the segment duration divided by
     * the cell count. For a 10 s segment, a 1000x500 tile and a 5x2 grid, this gives ten 1 s cues
     * of 200x250 px. Cell 6 (row 1, column 1) starts 6 s in, with fragment xywh=200,250,200,250.
     */
    fun createThumbnailCues(
        tileStartTime: Double,
        tileEndTime: Double,
        tileURL: String,
        tileWidth: Int,
        tileHeight: Int,
        amountOfHorizontalThumbnails: Int,
        amountOfVerticalThumbnails: Int,
        defaultSegmentDuration: Double
    ): List<Cue> {
        val amountOfThumbnails = amountOfHorizontalThumbnails * amountOfVerticalThumbnails
        val thumbnailWidth = tileWidth.toDouble() / amountOfHorizontalThumbnails.toDouble()
        val thumbnailHeight = tileHeight.toDouble() / amountOfVerticalThumbnails.toDouble()
        val width = thumbnailWidth.roundToInt()
        val height = thumbnailHeight.roundToInt()

        val thumbnailDuration = defaultSegmentDuration / amountOfThumbnails.toDouble()
        // A single thumbnail gets the bare tile URL with no fragment and spans the whole segment
        // duration.
        if (amountOfThumbnails == 1) {
            val json = JSONObject(mapOf("content" to tileURL))
            return listOf(
                Cue(
                    id = "",
                    startTime = tileStartTime,
                    endTime = tileStartTime + thumbnailDuration,
                    content = json,
                )
            )
        }

        val list = ArrayList<Cue>(amountOfThumbnails)
        for (tileY in 0 until amountOfVerticalThumbnails) {
            for (tileX in 0 until amountOfHorizontalThumbnails) {
                val thumbIndex = tileY * amountOfHorizontalThumbnails + tileX
                val startTime = tileStartTime + thumbnailDuration * thumbIndex
                // If the tile end was clipped to the period end, cells stop there: 10 cells of 1 s
                // clipped at 4 s yield only four cues.
                val endTime = startTime + thumbnailDuration
                val x = (tileX * thumbnailWidth).roundToInt()
                val y = (tileY * thumbnailHeight).roundToInt()
                // The xywh media fragment selects the cell's pixel region; the offsets are rounded
                // separately from the rounded cell size.
                val content = "$tileURL#xywh=$x,$y,$width,$height"
                val json = JSONObject(mapOf("content" to content))
                list += Cue(
                    id = "",
                    startTime = startTime,
                    endTime = endTime,
                    content = json,
                )
                // Stop creating thumbnails as we reached the end
                if (endTime >= tileEndTime) { return list }
            }
        }
        return list
    }

    /**
     * Once the scope is cancelled, coroutines later launched by handleTimeLineUpdate or
     * removeCuesBefore never run their bodies.
     */
    fun destroy() {
        updateJob?.cancel()
        scope.cancel()
    }

    /**
     * Returns early for non-DASH manifests or a disabled track; otherwise it supersedes any
     * running update.
     */
    fun handleTimeLineUpdate(window: Timeline.Window) {
        val manifest = window.manifest as? DashManifest ?: return
        if (track.mode == TextTrackMode.DISABLED) {
            return
        }
        val previousUpdateJob = updateJob
        previousUpdateJob?.cancel()
        updateJob = scope.launch {
            previousUpdateJob?.join()
            // Resumes from the last cue's start time, or from zero when the track has no cues, so
            // the first update builds every tile.
            val lastCue = track.cues.asList().lastOrNull()
            val lastTileStartTime = lastCue?.startTime?.seconds ?: Duration.ZERO
            // Manifest walking runs off the main thread, and the cues are added back on Main.
            val list = withContext(Dispatchers.Default) {
                collectThumbnailCues(window, manifest, lastTileStartTime)
            }
            track.addCues(list)
        }
    }

    /**
     * Launched on the scope so removal runs on the main dispatcher, like cue additions.
     */
    fun removeCuesBefore(minimumEndTime: Double) {
        scope.launch { track.removeCuesBefore(minimumEndTime) }
    }
}

/**
 * Regex to parse the dimensions of a thumbnail tile.
 */
private val THUMBNAIL_DIMENSION_REGEX by lazy { createDimensionRegex() }

/**
 * Matches the whole string as two decimal integers joined by 'x'; group 1 is the column count and
 * group 2 the row count.
 */
internal fun createDimensionRegex() = "^(\\d+)x(\\d+)$".toRegex()

/**
 * The official scheme id for thumbnail tiles.
 */
private const val THUMBNAIL_TILE_SCHEME_ID_URI = "http://dashif.org/guidelines/thumbnail_tile"

/**
 * Non-standard scheme id for thumbnail tiles, accepted as well.
 */
private const val INVALIDLY_USED_SCHEME_ID_OF_DASH_IF_SAMPLE_STREAMS =
    "http://dashif.org/thumbnail_tile"
