package com.valsafen.android.internal.hesp

internal object PresentationTracks {
    /**
     * Links each track to [presentation] and each of its qualities to the track.
     */
    fun setTrackParents(tracks: List<Track>, presentation: Presentation) {
        tracks.forEach { track ->
            track.parent = presentation
            track.qualities.forEach { it.parent = track }
        }
    }
}
