/*
 * Turns a timecode read from an emsg box into a cue at the presentation time, whose content is a
 * JSON object holding its hours, minutes, seconds and frames.
 */
package com.valsafen.android.internal.track

import com.valsafen.android.internal.player.track.nextCueUid
import com.valsafen.android.internal.player.track.texttrack.cue.Cue
import com.valsafen.android.internal.text.EmsgBox
import org.json.JSONObject
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * Start and end share one value, e.g. 12.5 s gives a cue from 12.5 to 12.5, marking an instant.
 */
internal class TimeCodeCue(presentationTime: Duration, timeCode: EmsgBox) : Cue(
    id = "",
    uid = nextCueUid(),
    startTime = presentationTime.toDouble(DurationUnit.SECONDS),
    endTime = presentationTime.toDouble(DurationUnit.SECONDS),
    content = JSONObject(
        mapOf(
            "hours" to timeCode.hours,
            "minutes" to timeCode.minutes,
            "seconds" to timeCode.seconds,
            "frames" to timeCode.frames,
        )
    ),
)
