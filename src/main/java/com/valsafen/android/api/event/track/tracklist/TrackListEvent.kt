package com.valsafen.android.api.event.track.tracklist

import com.valsafen.android.api.event.Event

/**
 * An event of a track list about [track].
 */
interface TrackListEvent<T, E> : Event<E> {
    val track: T
}
