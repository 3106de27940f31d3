package com.valsafen.android.internal.abr

import com.valsafen.android.internal.player.media3.Media3ContentPlayer

/**
 * Closes a batch of track-selection changes opened with `pendingTrackSelectionMutations++`: the
 * counter moves by [delta] and [target] applies its track selection, which it skips while changes
 * are still pending.
 */
internal fun updatePendingTrackSelectionMutations(player: Media3ContentPlayer, delta: Int, target: Media3ContentPlayer) {
    player.pendingTrackSelectionMutations += delta
    target.updateTrackSelection()
}
