package com.valsafen.android.internal.player.track.mediatrack.list

/**
 * The audio track list of a routing player: the list of its current player.
 */
internal class AudioTracksRouter(context: AudioTrackList) : AudioTrackList(context) {
    fun setCurrentContext(context: AudioTrackList) = route(context)

    fun destroy() = unroute()
}
