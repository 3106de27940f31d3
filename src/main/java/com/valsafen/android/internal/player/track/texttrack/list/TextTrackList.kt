/*
 * Keeps a player's text tracks in a copy-on-write list and fires an event only when the list
 * really changes. Adding a track that is already there, or removing one that is absent, is silent.
 * clear removes each track through removeTrack, so every removal is announced.
 */
package com.valsafen.android.internal.player.track.texttrack.list

import com.valsafen.android.api.event.track.texttrack.list.AddTrackEvent
import com.valsafen.android.api.event.track.texttrack.list.RemoveTrackEvent
import com.valsafen.android.api.event.track.texttrack.list.TextTrackListEventTypes
import com.valsafen.android.api.event.track.tracklist.TrackListEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.internal.event.BaseEvent
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The text tracks of a player, with ADDTRACK and REMOVETRACK events. A list that [ownsTracks]
 * also drops the cues of the tracks it is cleared of; a list that mirrors another one does not.
 */
open class TextTrackList(private val ownsTracks: Boolean) : EventDispatcher<TrackListEvent<*, *>>(), Iterable<TextTrack> {
    constructor() : this(true)

    private val tracks = CopyOnWriteArrayList<TextTrack>()

    fun addTrack(track: TextTrack) {
        // addIfAbsent keeps duplicates out, so each track is listed and announced only once.
        if (tracks.addIfAbsent(track)) {
            dispatchEventSync(AddTextTrackEvent(track))
        }
    }

    fun removeTrack(track: TextTrack) {
        if (tracks.remove(track)) {
            dispatchEventSync(RemoveTextTrackEvent(track))
        }
    }

    fun containsTrack(track: TextTrack): Boolean = tracks.contains(track)

    fun clear() {
        // Iterating a CopyOnWriteArrayList reads a snapshot, so removing tracks inside the loop is
        // allowed and every track is still visited.
        for (track in tracks) {
            removeTrack(track)
            // The cues are dropped after REMOVETRACK has fired, so listeners of that event still
            // see them.
            if (ownsTracks) (track as? TextTrackImpl)?.removeAllCues()
        }
    }

    fun getItem(index: Int): TextTrack = tracks[index]

    fun length(): Int = tracks.size

    override fun iterator(): Iterator<TextTrack> = tracks.iterator()

    private class AddTextTrackEvent(override val track: TextTrack) :
        BaseEvent<AddTrackEvent>(TextTrackListEventTypes.ADDTRACK, Date()), AddTrackEvent

    private class RemoveTextTrackEvent(override val track: TextTrack) :
        BaseEvent<RemoveTrackEvent>(TextTrackListEventTypes.REMOVETRACK, Date()), RemoveTrackEvent
}
