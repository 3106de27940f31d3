/*
 * Audio track list that announces each newly added track with an ADDTRACK event; built with
 * another AudioTrackList, it routes to that list through MediaTrackList.
 */
package com.valsafen.android.internal.player.track.mediatrack.list

import com.valsafen.android.api.event.track.mediatrack.audio.list.AddTrackEvent
import com.valsafen.android.api.event.track.mediatrack.audio.list.AudioTrackListEventTypes
import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

/**
 * The internal constructor takes the list to route to, or null for a list that holds its own
 * tracks.
 */
open class AudioTrackList internal constructor(context: AudioTrackList?) : MediaTrackList<MediaTrack<AudioQuality>>(context) {
    constructor() : this(null)

    override fun createAddTrackEvent(track: MediaTrack<AudioQuality>) = AddAudioTrackEvent(track)

    /**
     * Carries the added track and is stamped with the time the event was created.
     */
    class AddAudioTrackEvent(override val track: MediaTrack<AudioQuality>) :
        BaseEvent<AddTrackEvent>(AudioTrackListEventTypes.ADDTRACK, Date()), AddTrackEvent
}
