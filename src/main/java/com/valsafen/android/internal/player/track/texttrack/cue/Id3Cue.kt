/*
 * A plain cue carrying one ID3 frame, with the caller supplying its uid.
 */
package com.valsafen.android.internal.player.track.texttrack.cue

import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame

class Id3Cue(
    id: String,
    uid: Long,
    startTime: Double,
    endTime: Double,
    val frame: ID3Frame,
) : Cue(id, uid, startTime, endTime)
