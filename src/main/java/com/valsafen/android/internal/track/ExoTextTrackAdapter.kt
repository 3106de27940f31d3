/*
 * Wraps one Media3 text track group as a TextTrackImpl and fills it with cues from the player. The
 * init block derives the track's kind, type, label and starting mode from the group's first
 * format. Setting mode pushes text enable and override changes to the player, with each change
 * counted in pendingTrackSelectionMutations. onCues converts each cue, merges it into an equal cue
 * it overlaps, and records cues with an infinite end as unfinished. The next batch then closes
 * those cues at its own time, and REMOVECUE events drop removed cues from that set.
 */
package com.valsafen.android.internal.track

import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks.Group
import androidx.media3.common.Format

import com.valsafen.android.api.event.track.texttrack.RemoveCueEvent
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.abr.updatePendingTrackSelectionMutations
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.player.media3.entries
import com.valsafen.android.internal.player.track.nextCueUid
import com.valsafen.android.internal.player.track.nextTrackUid
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.player.track.texttrack.cue.ExoTextTrackCue
import com.valsafen.android.internal.player.track.texttrack.cue.TextTrackCueImpl

import java.util.HashSet
import java.util.LinkedHashSet

import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ExoTextTrackAdapter(
    private val player: Media3ContentPlayer,
    private var trackGroup: Group
) : TextTrackImpl.Adapter {

    private val mediaTrackGroup: TrackGroup = trackGroup.mediaTrackGroup
    val track: TextTrackImpl
    private var _mode: TextTrackMode
    /**
     * Cues added with an infinite end time, waiting for a later batch to close them.
     */
    private val unfinishedCues: MutableSet<TextTrackCueImpl> = HashSet()
    /**
     * Removals that arrive during updateUnfinishedCues are kept here, so the set is not changed
     * while removeAll iterates over it.
     */
    private val unfinishedCuesToRemove: MutableSet<TextTrackCueImpl> = LinkedHashSet()
    private var isUpdatingUnfinishedCues = false

    init {
        val format = mediaTrackGroup.getFormat(0)
        // Takes the first TextTrackMetadataEntry among the format's metadata entries, or null if
        // there is none.
        val metadata = format.metadata?.entries?.firstOrNull { it is TextTrackMetadataEntry } as? TextTrackMetadataEntry
        val sampleMimeType = format.sampleMimeType
        // Derived from the role flags when the metadata carries no kind
        val kind = metadata?.kind ?: when {
            // The first matching branch wins, so a format flagged both subtitle and caption
            // becomes SUBTITLES.
            format.roleFlags and C.ROLE_FLAG_SUBTITLE != 0 -> TextTrackKind.SUBTITLES
            format.roleFlags and C.ROLE_FLAG_CAPTION != 0 -> TextTrackKind.CAPTIONS
            format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO != 0 -> TextTrackKind.DESCRIPTIONS
            format.roleFlags and C.ROLE_FLAG_TRICK_PLAY != 0 -> TextTrackKind.METADATA
            format.roleFlags and C.ROLE_FLAG_SUPPLEMENTARY != 0 -> TextTrackKind.METADATA
            MimeTypes.isText(sampleMimeType) -> TextTrackKind.SUBTITLES
            else -> TextTrackKind.METADATA
        }
        // Collects the sample MIME type plus each space-separated codec string, so a type can be
        // matched through either field.
        val mimeTypeAndCodecs = listOfNotNull(sampleMimeType) + (format.codecs?.split(' ') ?: emptyList())
        val trackType = when {
            mimeTypeAndCodecs.contains("text/vtt") || mimeTypeAndCodecs.contains("application/x-mp4-vtt") -> TextTrackType.WEBVTT
            mimeTypeAndCodecs.contains("application/x-subrip") -> TextTrackType.SRT
            mimeTypeAndCodecs.contains("application/cea-608") ||
                mimeTypeAndCodecs.contains("application/cea-708") ||
                mimeTypeAndCodecs.contains("application/x-mp4-cea-608") -> TextTrackType.CEA608
            mimeTypeAndCodecs.contains("application/ttml+xml") -> TextTrackType.TTML
            // Media3 cue samples fall into WEBVTT when nothing above matched.
            sampleMimeType == "application/x-media3-cues" -> TextTrackType.WEBVTT
            else -> TextTrackType.NONE
        }
        // With no label or language, a CEA-608 track is named from its accessibility channel, and
        // an unset channel (-1) becomes "CC1".
        val label = format.label ?: format.language ?: when (trackType) {
            TextTrackType.CEA608 -> "CC${if (format.accessibilityChannel == -1) 1 else format.accessibilityChannel}"
            else -> null
        }
        track = TextTrackImpl(
            id = format.id,
            uid = nextTrackUid(),
            label = label,
            language = format.language,
            kind = kind.type,
            inBandMetadataTrackDispatchType = "",
            readyState = TextTrackReadyState.NONE,
            type = trackType,
            source = metadata?.source?.toString(),
            isForced = format.selectionFlags and C.SELECTION_FLAG_FORCED != 0,
            adapter = this
        ).also {
            it.addEventListener(TextTrackEventTypes.REMOVECUE, ::onRemoveCue)
        }
        // The starting mode is SHOWING only when the group is already selected, and change fires
        // only in that case.
        _mode = TextTrackMode.DISABLED
        if (trackGroup.isSelected) {
            _mode = TextTrackMode.SHOWING
        } else if (_mode == TextTrackMode.SHOWING) {
            _mode = TextTrackMode.DISABLED
        }
        if (_mode != TextTrackMode.DISABLED) {
            track.change()
        }
    }

    /**
     * While an update runs, the cue is queued and removed once the update ends. Otherwise it
     * leaves the unfinished set at once.
     */
    private fun onRemoveCue(event: RemoveCueEvent) {
        val cue = event.cue as TextTrackCueImpl
        if (isUpdatingUnfinishedCues) {
            unfinishedCuesToRemove += cue
        } else {
            unfinishedCues -= cue
        }
    }

    fun updateUnfinishedCues(time: Double) {
        // Calls must not nest, because removals are only deferred for one running update.
        check(!isUpdatingUnfinishedCues)
        isUpdatingUnfinishedCues = true

        // Cues that get closed at `time` leave the set of unfinished cues
        unfinishedCues.removeAll { closeUnfinishedCue(time, it) }

        // Applies removals that were queued during the pass above.
        unfinishedCues.removeAll(unfinishedCuesToRemove)
        unfinishedCuesToRemove.clear()

        isUpdatingUnfinishedCues = false
    }

    override var mode: TextTrackMode
        get() = _mode
        set(mode) {
        // Setting the same mode does nothing, not even firing change.
        if (_mode == mode) {
            return
        }

        _mode = mode
        if (mode != TextTrackMode.DISABLED) {
            try {
                // The counter brackets both player writes. The finally block passes -1 to
                // updatePendingTrackSelectionMutations even when a write throws.
                player.pendingTrackSelectionMutations += 1
                player.textEnabled = true
                player.textSelectionOverride = TrackSelectionOverride(mediaTrackGroup, 0)
            } finally {
                updatePendingTrackSelectionMutations(player, -1, player)
            }
        } else {
            val textSelectionOverride = player.textSelectionOverride
            // Text is turned off only if this group is the one in use: the override's group when
            // an override is set, else the group's own selection state.
            if (if (textSelectionOverride != null) textSelectionOverride.mediaTrackGroup == mediaTrackGroup else trackGroup.isSelected) {
                try {
                    player.pendingTrackSelectionMutations += 1
                    player.textEnabled = false
                    player.textSelectionOverride = null
                } finally {
                    updatePendingTrackSelectionMutations(player, -1, player)
                }
            }
        }

        // Fires for any mode change, including a switch between SHOWING and HIDDEN that leaves the
        // player untouched.
        track.change()
    }

    val format: Format
        get() = mediaTrackGroup.getFormat(0)

    fun getMediaTrackGroup(): TrackGroup = mediaTrackGroup

    fun getTrackGroup(): Group = trackGroup

    /**
     * Mode follows the new group. It becomes SHOWING when the group is selected; otherwise only
     * SHOWING drops to DISABLED, and HIDDEN is kept. change fires only if the mode changed.
     */
    fun setTrackGroup(value: Group) {
        trackGroup = value
        val oldDesiredMode = _mode
        if (trackGroup.isSelected) {
            _mode = TextTrackMode.SHOWING
        } else if (oldDesiredMode == TextTrackMode.SHOWING) {
            _mode = TextTrackMode.DISABLED
        }
        if (_mode != oldDesiredMode) {
            track.change()
        }
    }

    /**
     * Cue times are in seconds. Each cue in the batch gets the same start and end times.
     */
    fun onCues(cuesWithTiming: CuesWithTiming, time: Duration) {
        // This is the cues' end time. For example, time 10 s with durationUs 2000000 gives 12 s,
        // and an unset duration gives an infinite end.
        val fallbackStartTime =
            (if (cuesWithTiming.durationUs != C.TIME_UNSET) time + cuesWithTiming.durationUs.toDuration(
                DurationUnit.MICROSECONDS
            )
            else Duration.INFINITE)
        // Cues still open from earlier batches are closed at this batch's start before the new
        // cues are added.
        updateUnfinishedCues(time.toDouble(DurationUnit.SECONDS))
        for (cue in cuesWithTiming.cues.map { CueConverter.toTheo(it) }) {
            val startTime = time.toDouble(DurationUnit.SECONDS)
            val endTime = fallbackStartTime.toDouble(DurationUnit.SECONDS)
            // Cues with no text and no bitmap are skipped.
            if (!cue.text.isNullOrEmpty() || cue.bitmap != null) {
                // The scan stops at the first cue that starts after endTime. The filter then keeps
                // the cues that end at or after startTime.
                val overlappingCues = track.cues.asList().asSequence().filterIsInstance<ExoTextTrackCue>()
                    .takeWhile { existingCue -> existingCue.startTime <= endTime }
                    .filter { existingCue -> startTime <= existingCue.endTime }
                // Matching relies on Cue equality, so identical content that repeats over touching
                // spans reuses one track cue.
                val overlappingSameCues = overlappingCues.firstOrNull { it.cue == cue }

                val cueToAdd: TextTrackCueImpl
                if (overlappingSameCues != null) {
                    cueToAdd = overlappingSameCues
                    // Widens the existing cue to cover both spans. Existing 5–8 s plus new 7–12 s
                    // gives 5–12 s.
                    cueToAdd.update(
                        startTime = min(overlappingSameCues.startTime, startTime),
                        endTime = max(overlappingSameCues.endTime, endTime)
                    )
                } else {
                    cueToAdd = ExoTextTrackCue(
                        id = "",
                        uid = nextCueUid(),
                        startTime = startTime,
                        endTime = endTime,
                        cue = cue
                    )
                    track.addCue(cueToAdd)
                }

                // This also catches a reused cue that was already open-ended. Adding it again to a
                // set has no further effect.
                if (cueToAdd.endTime == Double.POSITIVE_INFINITY) {
                    unfinishedCues += cueToAdd
                }
            }
        }

        // The ready state only ever rises here, to LOADED after the first batch.
        if (track.readyState < TextTrackReadyState.LOADED) {
            track.readyState = TextTrackReadyState.LOADED
        }
    }

    companion object {

        /**
         * Returning true removes the cue from the unfinished set. An open cue is closed at time
         * only if time is not before its start: start 5 with time 8 gives end 8. With time 3 it
         * stays open. A cue that already has a finite end is removed unchanged.
         */
        private fun closeUnfinishedCue(time: Double, unfinishedCue: TextTrackCueImpl): Boolean {
            if (unfinishedCue.endTime == Double.POSITIVE_INFINITY) {
                return if (time >= unfinishedCue.startTime) {
                    unfinishedCue.endTime = time
                    true
                } else {
                    false
                }
            }
            return true
        }

    }

}
