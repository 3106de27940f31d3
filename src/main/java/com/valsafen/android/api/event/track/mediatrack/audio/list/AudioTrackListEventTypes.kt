package com.valsafen.android.api.event.track.mediatrack.audio.list

import com.valsafen.android.api.event.EventType

/**
 * The types of the events an audio track list dispatches.
 */
object AudioTrackListEventTypes {
    @JvmField val ADDTRACK = EventType<AddTrackEvent>("addtrack")
}
