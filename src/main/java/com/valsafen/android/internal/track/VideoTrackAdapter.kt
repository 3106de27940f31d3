/*
 * Adapts a media3 video track group: it builds a video track with one quality per non-trick-play
 * format and pushes the target qualities to the player as a video selection override.
 * applySelection either enables video with an override listing the target format indices or, when
 * disabled and the player's override belongs to this group, turns video off and clears the
 * override. Each change raises the player's pending-mutations counter first and calls
 * updatePendingTrackSelectionMutations with -1 in a finally block. updateEnabled also refreshes
 * every quality from the group's formats by position.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.internal.abr.updatePendingTrackSelectionMutations
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.player.media3.formats
import com.valsafen.android.internal.player.track.mediatrack.VideoTrackImpl
import com.valsafen.android.internal.player.track.mediatrack.quality.VideoQualityImpl
import com.valsafen.android.internal.player.track.nextTrackUid

internal class VideoTrackAdapter(
    player: Media3ContentPlayer,
    trackGroup: Tracks.Group,
) : AbstractMediaTrackAdapter<VideoQuality>(player, trackGroup) {

    override val track = run {
        // formats with the trick-play role flag are left out
        val videoFormats = mediaTrackGroup.formats.filter { (it.roleFlags and C.ROLE_FLAG_TRICK_PLAY) == 0 }
        // Throws NoSuchElementException when every format carries the trick-play flag.
        val primaryFormat = videoFormats.first()
        val qualities = videoFormats.map {
            VideoQualityImpl(
                it.id ?: "",
                nextQualityId(),
                it.label,
                it.bitrate.toLong(),
                it.codecs,
                it.width,
                it.height,
                it.frameRate.toDouble(),
                0.0,
            )
        }
        // The nature follows only the primary format's main role flag.
        val nature = when {
            (primaryFormat.roleFlags and C.ROLE_FLAG_MAIN) != 0 -> "main"
            else -> "alternative"
        }
        VideoTrackImpl(
            id = primaryFormat.id,
            uid = nextTrackUid(),
            label = primaryFormat.label,
            language = primaryFormat.language,
            nature = nature,
            qualities = qualities,
            updateAdapter = this
        )
    }

    override fun applySelection() {
        if (isEnabled()) {
            val player = getPlayer()
            try {
                // The counter goes up before both player writes, and the finally block still runs
                // the -1 update if a setter throws.
                player.pendingTrackSelectionMutations++
                getPlayer().videoEnabled = true
                getPlayer().videoSelectionOverride =
                    TrackSelectionOverride(mediaTrackGroup, getTargetQualityIndices())
            } finally {
                updatePendingTrackSelectionMutations(player, -1, player)
            }
            return
        }
        // Only an override for this group, or no override while the group is selected, is cleared,
        // so disabling this track leaves another group's override in place.
        if (matchesSelectionOverride(getPlayer().videoSelectionOverride)) {
            val player = getPlayer()
            try {
                player.pendingTrackSelectionMutations++
                getPlayer().videoEnabled = false
                getPlayer().videoSelectionOverride = null
            } finally {
                updatePendingTrackSelectionMutations(player, -1, player)
            }
            return
        }
    }

    override fun updateEnabled() {
        super.updateEnabled()
        val videoFormats = mediaTrackGroup.formats.filter { (it.roleFlags and C.ROLE_FLAG_TRICK_PLAY) == 0 }
        // Qualities pair with formats by index, using the same filter as at construction; a format
        // with no id keeps the quality's previous id.
        track.qualities.forEachIndexed { idx, it ->
            val format = videoFormats[idx]
            (it as VideoQualityImpl).update(
                format.id ?: it.id,
                format.label,
                format.bitrate.toLong(),
                format.codecs,
                format.width,
                format.height,
                format.frameRate.toDouble(),
            )
        }
    }
}
