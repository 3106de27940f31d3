package com.valsafen.android.internal.player.track.mediatrack

import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality

/**
 * [nature] is the kind of the track: "main" or "alternative".
 */
class VideoTrackImpl(
    id: String?,
    uid: Int,
    label: String?,
    language: String?,
    nature: String?,
    qualities: List<VideoQuality>,
    updateAdapter: Adapter<VideoQuality>,
) : MediaTrackImpl<VideoQuality>(id, uid, label, language, nature, qualities, updateAdapter)
