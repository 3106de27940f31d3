package com.valsafen.android.api.event.track.texttrack.list

import com.valsafen.android.api.event.track.tracklist.TrackListEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack

/**
 * Dispatched when a text track is added to the list.
 */
interface AddTrackEvent : TrackListEvent<TextTrack, AddTrackEvent>
