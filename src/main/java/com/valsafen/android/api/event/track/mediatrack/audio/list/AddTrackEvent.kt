package com.valsafen.android.api.event.track.mediatrack.audio.list

import com.valsafen.android.api.event.track.tracklist.TrackListEvent
import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality

/**
 * Dispatched when an audio track is added to the list.
 */
interface AddTrackEvent : TrackListEvent<MediaTrack<AudioQuality>, AddTrackEvent>
