package com.valsafen.android.internal.track

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.internal.abr.AbrUpdater
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.player.media3.getFormats
import com.valsafen.android.internal.player.track.TrackIds
import com.valsafen.android.internal.player.track.mediatrack.AudioTrackImpl
import com.valsafen.android.internal.player.track.mediatrack.quality.AudioQualityImpl

internal class AudioTrackAdapter(
    player: Media3ContentPlayer,
    trackGroup: Tracks.Group
) : TrackAdapter<AudioQuality>(player, trackGroup) {

    /**
     * Built once per adapter. There is one quality per format, in format order, and
     * updateQualities relies on that order when it matches quality i to format i.
     */
    private val track = run {
        // Format 0 stands for the whole group, so the group must hold at least one format.
        val representativeFormat = mediaTrackGroup.getFormat(0)
        val qualities = getFormats(mediaTrackGroup).map { format ->
            AudioQualityImpl(
                format.a.orEmpty(),
                QualityIds.nextQualityId(),
                format.b,
                format.j.toLong(),
                format.k,
                format.G.toLong(),
                format.G.toLong(),
            )
        }
        // The role is "main" when bit 1 of f is set, otherwise "alternative".
        val audioTrack = AudioTrackImpl(
            representativeFormat.a,
            TrackIds.nextTrackUid(),
            representativeFormat.b,
            representativeFormat.d,
            if ((representativeFormat.f and 1) != 0) "main" else "alternative",
            qualities,
            adapter = this,
        )
        audioTrack
    }
    override fun getTrack(): AudioTrackImpl {
        return track
    }

    override fun toggleEnabled() {
        // Disabling clears the override only if this group holds it, so turning off an unselected
        // track leaves another track's selection in place.
        if (isEnabled) {
            // selection changes are counted as pending while they are applied
            val contentPlayer = player
            try {
                // The -1 in the finally block pairs with this increment, even when a setter
                // throws.
                contentPlayer.pendingTrackSelectionMutations++
                player.isAudioEnabled = true
                player.setAudioSelectionOverride(TrackSelectionOverride(mediaTrackGroup, trackIndices))
            } finally {
                AbrUpdater.updatePendingMutations(contentPlayer, -1, contentPlayer)
            }
        } else {
            if (isSelectedBy(player.audioSelectionOverride)) {
                val contentPlayer = player
                try {
                    contentPlayer.pendingTrackSelectionMutations++
                    player.isAudioEnabled = false
                    player.setAudioSelectionOverride(null)
                } finally {
                    AbrUpdater.updatePendingMutations(contentPlayer, -1, contentPlayer)
                }
            }
        }
    }

    override fun updateQualities() {
        super.updateQualities()
        // update the quality info in the existing qualities
        track.qualities.forEachIndexed { i, q ->
            val format = mediaTrackGroup.getFormat(i)
            // This cast holds because every quality was created as AudioQualityImpl when the track
            // was built.
            val quality = q as AudioQualityImpl
            quality.update(
                format.a ?: quality.id,
                format.b,
                format.j.toLong(),
                format.k,
                format.G.toLong(),
                format.G.toLong()
            )
        }
    }

}
