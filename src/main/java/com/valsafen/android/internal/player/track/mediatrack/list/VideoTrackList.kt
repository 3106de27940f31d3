/*
 * A video track list raises no ADDTRACK events of its own, because createAddTrackEvent keeps its
 * null default.
 */
package com.valsafen.android.internal.player.track.mediatrack.list

import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality

open class VideoTrackList internal constructor(context: VideoTrackList?) : MediaTrackList<MediaTrack<VideoQuality>>(context) {
    constructor() : this(null)
}
