// Stand-in for the media channel of a Cast receiver (play-services-cast-framework's
// RemoteMediaClient): the stand-in receiver's player. It takes the media, plays, pauses and seeks,
// switches tracks, and its position advances with the clock while it plays. Only the members the SDK calls.
package com.google.android.gms.cast.framework.media

import android.os.SystemClock
import com.google.android.gms.cast.MediaInfo

class RemoteMediaClient internal constructor() {
    var mediaInfo: MediaInfo? = null
        private set
    private var position = 0L
    private var playingSince: Long? = null

    /** The media tracks the receiver plays (stand-in's own: a receiver shows them on its screen). */
    var activeTrackIds = LongArray(0)
        private set

    val isPlaying: Boolean
        get() = playingSince != null

    val isPaused: Boolean
        get() = mediaInfo != null && playingSince == null

    /** In milliseconds. */
    val approximateStreamPosition: Long
        get() = position + (playingSince?.let { SystemClock.elapsedRealtime() - it } ?: 0L)

    fun load(mediaInfo: MediaInfo, autoplay: Boolean, playPosition: Long) {
        this.mediaInfo = mediaInfo
        position = playPosition
        playingSince = if (autoplay) SystemClock.elapsedRealtime() else null
    }

    fun play() {
        if (mediaInfo != null && playingSince == null) {
            playingSince = SystemClock.elapsedRealtime()
        }
    }

    fun pause() {
        position = approximateStreamPosition
        playingSince = null
    }

    fun seek(position: Long) {
        this.position = position
        playingSince?.let { playingSince = SystemClock.elapsedRealtime() }
    }

    fun setActiveMediaTracks(trackIds: LongArray) {
        activeTrackIds = trackIds
    }

    fun stop() {
        activeTrackIds = LongArray(0)
        mediaInfo = null
        position = 0L
        playingSince = null
    }
}
