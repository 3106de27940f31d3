package com.valsafen.android.internal.player.track.mediatrack.list

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.track.tracklist.TrackListEvent
import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.internal.event.EventDispatcher
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The audio or video tracks of a player. A list built with a context (a router) holds no tracks
 * of its own: it shows those of its current context and re-dispatches that list's events.
 */
open class MediaTrackList<T : MediaTrack<*>> internal constructor(
    private var currentContext: MediaTrackList<T>? = null,
) : EventDispatcher<TrackListEvent<*, *>>(), Iterable<T> {
    private val tracks = CopyOnWriteArrayList<T>()
    private val forwardEvents = EventListener<TrackListEvent<*, *>> { dispatchEventSync(it) }

    init {
        currentContext?.addAllEventListener(forwardEvents)
    }

    fun addTrack(track: T) {
        val context = currentContext
        if (context != null) return context.addTrack(track)
        if (tracks.addIfAbsent(track)) {
            createAddTrackEvent(track)?.let { dispatchEventSync(it) }
        }
    }

    fun removeTrack(track: T) {
        currentContext?.removeTrack(track) ?: tracks.remove(track)
    }

    fun containsTrack(track: T): Boolean = currentContext?.containsTrack(track) ?: tracks.contains(track)

    fun clear() {
        currentContext?.clear() ?: tracks.clear()
    }

    fun getItem(index: Int): T = currentContext?.getItem(index) ?: tracks[index]

    fun length(): Int = currentContext?.length() ?: tracks.size

    override fun iterator(): Iterator<T> = currentContext?.iterator() ?: tracks.iterator()

    internal open fun createAddTrackEvent(track: T): TrackListEvent<*, *>? = null

    /** Routes to [context]; its tracks are announced as added. */
    internal fun route(context: MediaTrackList<T>) {
        if (context === currentContext) return
        currentContext?.removeAllEventListener(forwardEvents)
        currentContext = context
        context.addAllEventListener(forwardEvents)
        context.forEach { track -> createAddTrackEvent(track)?.let { dispatchEventSync(it) } }
    }

    internal fun unroute() {
        currentContext?.removeAllEventListener(forwardEvents)
        removeAllEventListeners()
    }
}
