package com.valsafen.android.internal.player.track.mediatrack.list

/**
 * The video track list of a routing player: the list of its current player.
 */
internal class VideoTracksRouter(context: VideoTrackList) : VideoTrackList(context) {
    fun setCurrentContext(context: VideoTrackList) = route(context)

    fun destroy() = unroute()
}
