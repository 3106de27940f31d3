/*
 * Mirrors the cues of visible text tracks onto a SubtitleView. The constructor hooks four cue
 * listeners onto each track already in the player's list, plus add and remove listeners on the
 * list itself, so tracks added later get the same four. Enter events store the cue's native Media3
 * cue under its uid. Exit, cue removal, disabling a track and removing a track drop entries, and
 * each change redraws the view with every cue still stored. Call destroy to detach these
 * listeners.
 */
package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.event.track.texttrack.list.RemoveTrackEvent
import com.valsafen.android.api.event.track.texttrack.list.AddTrackEvent as TextTrackEvent
import android.util.Log
import androidx.media3.common.text.Cue
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.track.texttrack.ChangeEvent
import com.valsafen.android.api.event.track.texttrack.EnterCueEvent
import com.valsafen.android.api.event.track.texttrack.ExitCueEvent
import com.valsafen.android.api.event.track.texttrack.RemoveCueEvent
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.event.track.texttrack.list.TextTrackListEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.internal.player.ContentPlayer2
import com.valsafen.android.internal.player.track.texttrack.cue.InternalCue
import com.valsafen.android.internal.subtitles.ui.SubtitleView

class SubtitleViewController(
    private val subtitleView: SubtitleView,
    private val player: ContentPlayer2
) {
    /**
     * Keyed by cue uid, each value a single-element list; flattening all values gives the full set
     * shown. HashMap has no defined order, so overlapping cues reach the view in hash order.
     */
    private val nativeCuesMap: MutableMap<Long, List<Cue>> = HashMap()

    private val onRemoveCue = EventListener<RemoveCueEvent> {
        // remove returns null for a cue that was never shown, so the view is redrawn only when
        // something actually left the map.
        val nativeCues = nativeCuesMap.remove(it.cue.uid)
        nativeCues?.also {
            subtitleView.onCues(nativeCuesMap.values.flatten())
        }
    }

    private val onChange = EventListener<ChangeEvent> {
        val textTrack = it.track as? TextTrackImpl
        // Only DISABLED clears the track's cues here; switching to HIDDEN leaves shown cues until
        // they exit. Tracks that are not TextTrackImpl are ignored.
        if (textTrack?.mode == TextTrackMode.DISABLED) {
            var changed = false
            // Example: a disabled track showing cues 3 and 7, with cue 9 from another track,
            // leaves only 9 in the map and triggers one redraw.
            for (cue in textTrack.cues.asList()) {
                if (nativeCuesMap.remove(cue.uid) != null) {
                    changed = true
                }
            }
            if (changed) subtitleView.onCues(nativeCuesMap.values.flatten())
        }
    }

    private val onEnterCue = EventListener<EnterCueEvent> { enterCueEvent ->
        val currentCue = enterCueEvent.cue
        val uid = currentCue.uid
        val textTrack = currentCue.track
        if (textTrack === null) {
            Log.e("SubtitleViewController", "Could not find text track for cue $uid")
        } else {
            // A cue is stored only if its track is SHOWING, of a visible kind and the cue is an
            // InternalCue; otherwise it is skipped, and its later exit finds nothing to remove.
            if (textTrack.mode == TextTrackMode.SHOWING && TextTrackKinds.isVisibleTextTrackKind(
                    textTrack.kind
                )
            ) {
                (currentCue as? InternalCue)?.also { internalCue ->
                    nativeCuesMap[uid] = listOf(internalCue.cue)
                    subtitleView.onCues(nativeCuesMap.values.flatten())
                }
            }
        }
    }

    /**
     * Same removal-then-redraw as cue removal, so a cue leaves the screen on either event.
     */
    private val onExitCue = EventListener<ExitCueEvent> {
        val nativeCues = nativeCuesMap.remove(it.cue.uid)
        nativeCues?.also {
            subtitleView.onCues(nativeCuesMap.values.flatten())
        }
    }

    private val onAddTrack = EventListener<TextTrackEvent> {
        val textTrack = it.track as TextTrack
        // Registers the same four listeners as init, so added tracks behave like tracks present at
        // construction.
        textTrack.addEventListener(TextTrackEventTypes.ENTERCUE, onEnterCue)
        textTrack.addEventListener(TextTrackEventTypes.EXITCUE, onExitCue)
        textTrack.addEventListener(TextTrackEventTypes.CHANGE, onChange)
        textTrack.addEventListener(TextTrackEventTypes.REMOVECUE, onRemoveCue)
    }

    private val onRemoveTrack = EventListener<RemoveTrackEvent> {
        (it.track as? TextTrackImpl)?.also { textTrack ->
            textTrack.removeEventListener(TextTrackEventTypes.ENTERCUE, onEnterCue)
            textTrack.removeEventListener(TextTrackEventTypes.EXITCUE, onExitCue)
            textTrack.removeEventListener(TextTrackEventTypes.CHANGE, onChange)
            textTrack.removeEventListener(TextTrackEventTypes.REMOVECUE, onRemoveCue)
            // Cues of the removed track are cleared too, since its exit events will no longer
            // reach this controller.
            var changed = false
            for (cue in textTrack.cues.asList()) {
                if (nativeCuesMap.remove(cue.uid) != null) {
                    changed = true
                }
            }
            if (changed) subtitleView.onCues(nativeCuesMap.values.flatten())
        }
    }

    init {
        // init listeners
        player.textTracks.forEach {
            // !! throws if the list holds a null entry.
            it!!.addEventListener(TextTrackEventTypes.ENTERCUE, onEnterCue)
            it.addEventListener(TextTrackEventTypes.EXITCUE, onExitCue)
            it.addEventListener(TextTrackEventTypes.CHANGE, onChange)
            it.addEventListener(TextTrackEventTypes.REMOVECUE, onRemoveCue)
        }

        player.textTracks.addEventListener(TextTrackListEventTypes.ADDTRACK, onAddTrack)
        player.textTracks.addEventListener(TextTrackListEventTypes.REMOVETRACK, onRemoveTrack)
    }

    /**
     * Detaches only from tracks still in the list. The map is cleared without calling onCues, so
     * the view keeps whatever it last showed.
     */
    fun destroy() {
        player.textTracks.forEach {
            it!!.removeEventListener(TextTrackEventTypes.ENTERCUE, onEnterCue)
            it.removeEventListener(TextTrackEventTypes.EXITCUE, onExitCue)
            it.removeEventListener(TextTrackEventTypes.CHANGE, onChange)
            it.removeEventListener(TextTrackEventTypes.REMOVECUE, onRemoveCue)
        }
        nativeCuesMap.clear()
        player.textTracks.removeEventListener(TextTrackListEventTypes.ADDTRACK, onAddTrack)
        player.textTracks.removeEventListener(TextTrackListEventTypes.REMOVETRACK, onRemoveTrack)
    }
}
