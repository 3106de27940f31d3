package com.valsafen.android.internal.player.track.texttrack.cue

import org.json.JSONObject

/**
 * A cue whose times change after it was added; its track re-sorts it and fires UPDATECUE.
 */
open class TextTrackCueImpl(
    id: String,
    uid: Long,
    startTime: Double,
    endTime: Double,
    content: JSONObject? = null,
) : Cue(id, uid, startTime, endTime, content) {
    fun update(startTime: Double = this.startTime, endTime: Double = this.endTime) {
        val track = track
        if (track == null) {
            this.startTime = startTime
            this.endTime = endTime
            return
        }
        track.mutateCueTime(this) {
            this.startTime = startTime
            this.endTime = endTime
        }
        track.updateCue(this)
    }
}
