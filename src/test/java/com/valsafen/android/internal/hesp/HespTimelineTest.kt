/*
 * Checks how HespTimeline derives its single live window from the manifest and the references held
 * in ServerLivePointTracker. The test advances Robolectric's SystemClock to move the live point.
 * The emsg references are expected to take precedence over the manifest reference until the
 * tracker is reset.
 */
package com.valsafen.android.internal.hesp

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class HespTimelineTest {
    private val manifest = HespManifestParser().parse(
        Uri.parse("http://127.0.0.1/live/manifest.json"),
        javaClass.getResourceAsStream("/hesp/manifest.json")!!,
    )

    /**
     * A fresh timeline is built on each call, so every window reflects the tracker's state at that
     * moment.
     */
    private fun window(tracker: ServerLivePointTracker) =
        HespTimeline(MediaItem.EMPTY, manifest, tracker).getWindow(0, Timeline.Window())

    @Test
    fun liveWindowFollowsTheNewestTimestamps() {
        val tracker = ServerLivePointTracker()
        val now = SystemClock.elapsedRealtime().milliseconds
        // Anchors media time 600 s to the current elapsed-realtime clock.
        tracker.setLocalAbsoluteTimeAndServerMediaTimeManifestReference(now, 600.seconds)
        window(tracker).let {
            // A 30 s window ending at media time 600 s, whose start is 30 s before the creation date.
            assertEquals(30_000_000L, it.durationUs)
            // The window starts at the live point minus the duration: 600 s − 30 s = 570 s.
            assertEquals(570_000_000L, it.positionInFirstPeriodUs)
            assertEquals(manifest.creationDateAsDate().time - 30_000, it.windowStartTimeMs)
            assertEquals(true, it.isLive)
        }

        // An emsg reference wins over the manifest one, and the live point moves with the clock.
        tracker.setLocalAbsoluteTimeAndServerMediaTimeEmsgAudioReference(now, 605.seconds)
        // The expected start after 2 s is 610 + 2 − 30 = 582 s, so the video reference decides
        // here, not the audio reference at 605 s.
        tracker.setLocalAbsoluteTimeAndServerMediaTimeEmsgVideoReference(now, 610.seconds)
        ShadowSystemClock.advanceBy(2, TimeUnit.SECONDS)
        assertEquals(582_000_000L, window(tracker).positionInFirstPeriodUs)

        // Reset keeps the manifest reference while the clock has already moved, so the window
        // starts at 600 + 2 − 30 = 572 s.
        tracker.reset()
        assertEquals(572_000_000L, window(tracker).positionInFirstPeriodUs)
    }
}
