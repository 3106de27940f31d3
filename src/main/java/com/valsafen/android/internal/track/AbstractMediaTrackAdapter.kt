/*
 * Links a media3 track group to a track object: it follows whether the group is selected, turns
 * the track's target qualities into format indices within the group, and reports the active
 * quality from formats being played. Replacing trackGroup re-reads the selection state through
 * updateEnabled, which applies the selection only when the group turns selected while target
 * qualities exist. setEnabled and both target-quality setters always call applySelection, which
 * subclasses implement. Marking the adapter unavailable clears lastActiveFormat, so the next
 * updateActiveQuality reports even an unchanged quality.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.player.track.mediatrack.MediaTrackImpl

/**
 * Links a media3 track group to a [MediaTrackImpl] and applies its quality selection on the player.
 */
abstract class AbstractMediaTrackAdapter<Q : Quality>(
    private val player: Media3ContentPlayer,
    trackGroup: Tracks.Group,
) : MediaTrackImpl.Adapter<Q> {

    var trackGroup: Tracks.Group = trackGroup
        set(value) {
            field = value
            updateEnabled()
        }
    /**
     * Read once from the constructor's group; it is not refreshed when trackGroup is replaced.
     */
    val mediaTrackGroup: TrackGroup = trackGroup.mediaTrackGroup
    var isAvailable: Boolean = true
        set(value) {
            if (!value) {
                lastActiveFormat = null
            }
            field = value
        }

    abstract val track: MediaTrackImpl<Q>

    fun getPlayer() = player

    fun getTargetQualityIndices(): List<Int> {
        if (!isEnabled()) {
            return emptyList()
        }

        val targetQualities = track.targetQualities

        return when {
            // No targets means every format in the group, e.g. a group of 4 formats gives [0, 1,
            // 2, 3].
            targetQualities.length() == 0 -> (0 until trackGroup.length).toList()
            else -> targetQualities.map { track.qualities.indexOf(it) }
        }
    }

    abstract fun applySelection()

    open fun updateEnabled() {
        val wasEnabled = _isEnabled
        _isEnabled = trackGroup.isSelected

        // Only a false-to-true change with targets set triggers a selection; staying enabled does
        // not reapply.
        if (!wasEnabled && isEnabled() && track.targetQualities.length() > 0) {
            applySelection()
        }
    }

    private var _isEnabled = false
    override fun isEnabled() = _isEnabled
    override fun setEnabled(value: Boolean) {
        _isEnabled = value; applySelection()
    }

    override fun setTargetQualities(targetQualities: List<Q>) = applySelection()

    override fun setTargetQuality(quality: Q) = applySelection()

    private var lastActiveFormat: Format? = null
    fun updateActiveQuality(format: Format) {
        // Exact id match wins; otherwise the id must end in ":formatId" and the names must match. With no
        // match the active quality stays as it is.
        val formatId = format.id
        val quality = track.qualities.find { it.id == formatId }
            ?: track.qualities.find { it.id.endsWith(":$formatId") && it.name == format.label }
            ?: return

        // A null lastActiveFormat forces a report, as on the first format or after the adapter was
        // made unavailable.
        if (quality != track.activeQuality || lastActiveFormat == null) {
            track.activeQualityChanged(quality)
            lastActiveFormat = format
        }
    }

    fun matchesSelectionOverride(selectionOverride: TrackSelectionOverride?): Boolean {
        return when (selectionOverride) {
            // With no override, the group counts as matching only while media3 reports it
            // selected; otherwise the override must point at this group.
            null -> trackGroup.isSelected
            else -> selectionOverride.mediaTrackGroup == mediaTrackGroup
        }
    }
}
