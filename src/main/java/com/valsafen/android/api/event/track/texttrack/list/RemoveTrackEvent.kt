package com.valsafen.android.api.event.track.texttrack.list

import com.valsafen.android.api.event.track.tracklist.TrackListEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack

/**
 * Dispatched when a text track is removed from the list.
 */
interface RemoveTrackEvent : TrackListEvent<TextTrack, RemoveTrackEvent>
