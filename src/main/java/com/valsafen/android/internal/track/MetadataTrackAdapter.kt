/*
 * Base for metadata tracks that wraps one or more Media3 track groups carrying the same metadata
 * as a single TextTrackImpl of kind metadata, and subclasses add cues through onMetadata. Mode
 * flows both ways. Setting mode pushes overrides for every known group to the player, while
 * updateMode reads the groups' selection state back into the mode and calls track.change() when
 * the mode differs.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.Metadata.Entry
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.player.track.nextTrackUid
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import kotlin.time.Duration

internal abstract class MetadataTrackAdapter<TMetadata : Entry>(
    private val player: Media3ContentPlayer,
    trackGroup: Tracks.Group,
    private val trackType: TextTrackType
) : TextTrackImpl.Adapter {

    val mediaTrackGroup: TrackGroup = trackGroup.mediaTrackGroup
    val track: TextTrackImpl = run {
        val representativeFormat = mediaTrackGroup.getFormat(0)
        TextTrackImpl(
            representativeFormat.id,
            nextTrackUid(),
            representativeFormat.label,
            representativeFormat.language,
            TextTrackKind.METADATA.type,
            "",
            TextTrackReadyState.NONE,
            trackType,
            null,
            false,
            this,
        )
    }

    private var trackGroups = mutableListOf(trackGroup)

    private var _mode = TextTrackMode.DISABLED

    /**
     * The initial mode reflects whether the constructor's group is already selected, so the field
     * initializers above must run before this.
     */
    init {
        updateMode()
    }

    override var mode: TextTrackMode
        get() = _mode
        set(mode) {
        // Returning early on an unchanged mode avoids sending identical overrides and a spurious
        // change notification.
        if (_mode == mode) return
        _mode = mode
        // DISABLED sends an empty index list per group. Any other mode selects indices 0 until the
        // group's length, so 3 gives [0, 1, 2].
        player.updateMetadataTrackSelections(trackGroups.map { trackGroup ->
            TrackSelectionOverride(
                trackGroup.mediaTrackGroup,
                if (_mode == TextTrackMode.DISABLED) listOf() else (0 until trackGroup.mediaTrackGroup.length).toList()
            )
        })
        track.change()
    }

    abstract fun onMetadata(entry: TMetadata, time: Duration)

    fun updateMode() {
        val oldMode = _mode
        // Player selection maps only to HIDDEN or DISABLED, never SHOWING. Any selected group
        // gives HIDDEN, and none gives DISABLED.
        val anySelected: Boolean = trackGroups.any { it.isSelected }
        if (anySelected) {
            _mode = TextTrackMode.HIDDEN
        } else if (oldMode != TextTrackMode.DISABLED) {
            _mode = TextTrackMode.DISABLED
        }
        if (_mode != oldMode) {
            track.change()
        }
    }

    fun updateTrackGroup(trackGroup: Tracks.Group) {
        // Groups are matched by their media TrackGroup, so a refreshed Tracks.Group for the same
        // media replaces the stored one instead of being added a second time.
        val index = trackGroups.indexOfFirst { it.mediaTrackGroup == trackGroup.mediaTrackGroup }
        if (index < 0) {
            trackGroups.add(trackGroup)
        } else {
            trackGroups[index] = trackGroup
        }
        updateMode()
    }

}
