package com.valsafen.android.api.player.track

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.track.TrackEvent

/**
 * A track of the media. [uid] is unique within the player; [kind] is the kind as a string.
 */
interface Track : EventDispatcher<TrackEvent> {
    val id: String?
    val uid: Int
    val label: String?
    val language: String?
    val kind: String?
}
