/*
 * Keeps this track list as a mirror of whichever context list is current. It copies the context's
 * tracks in, subscribes to the context's track-list events, and removes those tracks again when
 * the context changes or destroy is called. Add and remove events become addTrack and removeTrack
 * here, and any other event is dispatched again to this list's own listeners.
 */
package com.valsafen.android.internal.player.track.texttrack.list

import com.valsafen.android.api.event.track.texttrack.list.AddTrackEvent as TextTrackEvent
import com.valsafen.android.api.event.track.texttrack.list.RemoveTrackEvent as TextTrackRemoveEvent
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.track.tracklist.TrackListEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl

internal class ForwardingTextTrackList(
    context: TextTrackList
) : TextTrackList(false) {
    var currentContext: TextTrackList = context
        set(newContext) {
            // Assigning the same context again returns early, so its tracks are not removed and
            // re-added.
            if (newContext === field) {
                return
            }
            // Detaching first means later events from the old context no longer reach this list.
            field.removeAllEventListener(forwardEvents)
            for (ctxTrack in field) {
                removeTrack(ctxTrack)
            }
            field = newContext
            attachContext(newContext)
        }

    private val forwardEvents: EventListener<TrackListEvent<*, *>> = EventListener { forwardEvent(it) }

    /**
     * Detaches from the current context and drops its tracks, then removes every listener
     * registered on this list.
     */
    fun destroy() {
        currentContext.let { ctx ->
            ctx.removeAllEventListener(forwardEvents)
            for (ctxTrack in ctx) {
                removeTrack(ctxTrack)
            }
        }
        removeAllEventListeners()
    }

    init {
        attachContext(context)
    }

    private fun attachContext(context: TextTrackList) {
        // Showing tracks are recorded before any track is added, and they are announced through
        // change() only after the tracks are added and the listener is attached.
        var showingTracks: MutableList<TextTrack>? = null
        for (ctxTrack in context) {
            if (ctxTrack.mode == TextTrackMode.SHOWING) {
                if (showingTracks == null) {
                    showingTracks = mutableListOf()
                }
                showingTracks.add(ctxTrack)
            }
        }
        for (ctxTrack in context) {
            addTrack(ctxTrack)
        }
        context.addAllEventListener(forwardEvents)

        // Forward track modes as "change" events
        showingTracks?.forEach { (it as TextTrackImpl).change() }
    }

    private companion object {
        fun ForwardingTextTrackList.forwardEvent(event: TrackListEvent<*, *>) {
            when (event) {
                is TextTrackEvent -> addTrack(event.track as TextTrack)
                is TextTrackRemoveEvent -> removeTrack(event.track as TextTrack)
                else -> dispatchEventSync(event)
            }
        }
    }
}
