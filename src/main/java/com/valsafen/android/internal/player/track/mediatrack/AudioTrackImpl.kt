/*
 * A media track fixed to AudioQuality that adds no behaviour, so enabling and quality targets go
 * through its adapter.
 */
package com.valsafen.android.internal.player.track.mediatrack

import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality

class AudioTrackImpl(
    id: String?,
    uid: Int,
    label: String?,
    language: String?,
    kind: String?,
    qualities: List<AudioQuality>,
    adapter: Adapter<AudioQuality>,
) : MediaTrackImpl<AudioQuality>(id, uid, label, language, kind, qualities, adapter)
