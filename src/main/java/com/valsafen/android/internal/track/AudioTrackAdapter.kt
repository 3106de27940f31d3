/*
 * Exposes one Media3 audio track group as an AudioTrackImpl whose qualities are the group's
 * formats, and turns the track's enabled state into player audio settings. The track is built once
 * at construction. applySelection later writes audioEnabled and audioSelectionOverride on the
 * shared Media3ContentPlayer, and updateEnabled refreshes the existing quality objects in place
 * instead of creating new ones.
 */
package com.valsafen.android.internal.track

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.internal.abr.updatePendingTrackSelectionMutations
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.player.media3.formats
import com.valsafen.android.internal.player.track.nextTrackUid
import com.valsafen.android.internal.player.track.mediatrack.AudioTrackImpl
import com.valsafen.android.internal.player.track.mediatrack.quality.AudioQualityImpl

internal class AudioTrackAdapter(
    player: Media3ContentPlayer,
    trackGroup: Tracks.Group
) : AbstractMediaTrackAdapter<AudioQuality>(player, trackGroup) {

    /**
     * Format 0 supplies the track's id, label and language. The kind is "main" whenever the
     * ROLE_FLAG_MAIN bit is set, even alongside other role flags, and "alternative" otherwise.
     */
    override val track = run {
        val representativeFormat = mediaTrackGroup.getFormat(0)
        val qualities = mediaTrackGroup.formats.map { format ->
            AudioQualityImpl(
                format.id.orEmpty(),
                nextQualityId(),
                format.label,
                format.bitrate.toLong(),
                format.codecs,
                format.sampleRate.toLong(),
                format.sampleRate.toLong(),
            )
        }
        val audioTrack = AudioTrackImpl(
            representativeFormat.id,
            nextTrackUid(),
            representativeFormat.label,
            representativeFormat.language,
            if ((representativeFormat.roleFlags and C.ROLE_FLAG_MAIN) != 0) "main" else "alternative",
            qualities,
            adapter = this,
        )
        audioTrack
    }
    override fun applySelection() {
        if (isEnabled()) {
            // selection changes are counted as pending while they are applied
            val contentPlayer = getPlayer()
            // The finally block passes -1 to updatePendingTrackSelectionMutations, so the step
            // paired with this increment runs even if an assignment throws.
            try {
                contentPlayer.pendingTrackSelectionMutations++
                contentPlayer.audioEnabled = true
                contentPlayer.audioSelectionOverride = TrackSelectionOverride(mediaTrackGroup, getTargetQualityIndices())
            } finally {
                updatePendingTrackSelectionMutations(contentPlayer, -1, contentPlayer)
            }
        } else {
            // A disabled adapter touches the player only when matchesSelectionOverride accepts the
            // current override, so it leaves alone an override it does not match.
            if (matchesSelectionOverride(getPlayer().audioSelectionOverride)) {
                val contentPlayer = getPlayer()
                try {
                    contentPlayer.pendingTrackSelectionMutations++
                    contentPlayer.audioEnabled = false
                    contentPlayer.audioSelectionOverride = null
                } finally {
                    updatePendingTrackSelectionMutations(contentPlayer, -1, contentPlayer)
                }
            }
        }
    }

    override fun updateEnabled() {
        super.updateEnabled()
        // update the quality info in the existing qualities
        track.qualities.forEachIndexed { i, q ->
            val format = mediaTrackGroup.getFormat(i)
            val quality = q as AudioQualityImpl
            quality.update(
                format.id ?: quality.id,
                format.label,
                format.bitrate.toLong(),
                format.codecs,
                format.sampleRate.toLong(),
                format.sampleRate.toLong()
            )
        }
    }

}
