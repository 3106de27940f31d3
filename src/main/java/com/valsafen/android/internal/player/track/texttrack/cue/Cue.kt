package com.valsafen.android.internal.player.track.texttrack.cue

import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue
import com.valsafen.android.internal.player.track.nextCueUid
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import org.json.JSONObject

/**
 * A cue from [startTime] to [endTime], in seconds; [content] is what it carries, if anything.
 */
open class Cue(
    val id: String,
    override val uid: Long = nextCueUid(),
    var startTime: Double,
    var endTime: Double,
    val content: JSONObject? = null,
) : TextTrackCue {
    override var track: TextTrackImpl? = null

    open fun enter() = Unit

    open fun exit() = Unit
}

fun Cue.isActiveAt(time: Double): Boolean = startTime <= time && time < endTime
