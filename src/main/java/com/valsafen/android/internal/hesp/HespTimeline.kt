/*
 * Presents a HESP live manifest to Media3 as a timeline with exactly one dynamic window and one
 * period. At construction it uses the manifest's first presentation and turns the availability
 * duration into the window length. It ends the window at the server time estimated by
 * ServerLivePointTracker, so the window only moves when a new timeline is built. getWindow and
 * getPeriod turn these durations into Media3 fields, adding the presentation's epoch offset for
 * wall-clock values.
 */
package com.valsafen.android.internal.hesp

import android.os.SystemClock
import androidx.media3.common.AdPlaybackState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

class HespTimeline(
    private val mediaItem: MediaItem,
    private val manifest: HespManifest,
    private val serverLivePointTracker: ServerLivePointTracker,
) : Timeline() {

    private val presentation: Presentation
    private val mediaToEpochOffset: Duration
    private val windowStart: Duration
    private val windowEnd: Duration
    private val windowDuration: Duration

    init {
        // Only the first presentation of the manifest is used
        presentation = manifest.presentations[0]
        mediaToEpochOffset = HespTimeUtils.calculatePresentationEpochStart(presentation)

        // For example, a value of 90000 at scale 1000 gives a 90-second window.
        windowDuration = (manifest.availabilityDuration.value.toDouble() / manifest.availabilityDuration.scale).seconds

        // With no estimate from the tracker, construction fails.
        val currentTime = serverLivePointTracker.estimatedServerCurrentTime() ?: throw Exception("Invalid")
        windowEnd = currentTime
        // For example, an end of 500 s with a 90 s duration puts the start at 410 s.
        windowStart = windowEnd - windowDuration
    }

    override fun getUidOfPeriod(periodIndex: Int): Any {
        // The only period shares one uid, whatever index is asked for.
        return HespTimeUtils.PERIOD_UID
    }

    override fun getIndexOfPeriod(uid: Any): Int {
        if (HespTimeUtils.PERIOD_UID == uid) {
            return 0
        }
        return -1
    }

    override fun getWindow(windowIndex: Int, window: Timeline.Window, defaultPositionUs: Long): Timeline.Window {
        // Sets the window as dynamic and not seekable, with its default position at the live edge
        // (windowDuration). Its start and the elapsed-realtime offset are epoch milliseconds,
        // shifted by mediaToEpochOffset.
        window.set(
            HespTimeUtils.PERIOD_UID,
            mediaItem,
            manifest,
            C.TIME_UNSET,
            (windowStart + mediaToEpochOffset).toLong(DurationUnit.MILLISECONDS),
            (windowEnd + mediaToEpochOffset).toLong(DurationUnit.MILLISECONDS) - SystemClock.elapsedRealtime(),
            false,
            true,
            mediaItem.liveConfiguration,
            windowDuration.toLong(DurationUnit.MICROSECONDS),
            windowDuration.toLong(DurationUnit.MICROSECONDS),
            0,
            0,
            windowStart.toLong(DurationUnit.MICROSECONDS)
        )
        return window
    }

    override fun getPeriod(periodIndex: Int, period: Timeline.Period, setIds: Boolean): Timeline.Period {
        // Ids are filled in only when the caller asks for them.
        val id: Any? = if (setIds) HespTimeUtils.PERIOD_UID else null
        // Puts the period at media time zero, with the window beginning windowStart into it. For
        // example, a window start of 410 s gives a position-in-window of -410,000,000 µs.
        period.set(
            id,
            id,
            0,
            C.TIME_UNSET,
            -(windowStart.toLong(DurationUnit.MICROSECONDS)),
            AdPlaybackState.NONE,
            false
        )
        return period
    }

    override fun getPeriodCount(): Int {
        return 1
    }

    override fun getWindowCount(): Int {
        return 1
    }
}
