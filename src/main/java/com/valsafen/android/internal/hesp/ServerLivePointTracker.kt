/*
 * Estimates the server's current media time by storing offsets between a local clock and server
 * media time from the manifest and from video and audio emsg, then adding the preferred offset to
 * SystemClock.elapsedRealtime().
 */
package com.valsafen.android.internal.hesp

import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Keeps track of sources for an estimate of the server's live point.
 */
class ServerLivePointTracker {

    private var manifestBasedServerLivePointOffset: Duration? = null
    private var emsgBasedServerLivePointVideoOffset: Duration? = null
    private var emsgBasedServerLivePointAudioOffset: Duration? = null

    fun setLocalAbsoluteTimeAndServerMediaTimeManifestReference(localAbsoluteTimestamp: Duration, serverMediaTime: Duration) {
        // Offset is server minus local: local 10 s and server 100 s give 90 s, so 5 s later the
        // estimate is 105 s. Local timestamps must be on the elapsedRealtime clock.
        manifestBasedServerLivePointOffset = serverMediaTime - localAbsoluteTimestamp
    }

    fun setLocalAbsoluteTimeAndServerMediaTimeEmsgVideoReference(localAbsoluteTimestamp: Duration, serverMediaTime: Duration) {
        emsgBasedServerLivePointVideoOffset = serverMediaTime - localAbsoluteTimestamp
    }

    fun setLocalAbsoluteTimeAndServerMediaTimeEmsgAudioReference(localAbsoluteTimestamp: Duration, serverMediaTime: Duration) {
        emsgBasedServerLivePointAudioOffset = serverMediaTime - localAbsoluteTimestamp
    }

    fun estimatedServerCurrentTime(): Duration? {
        // Prefers the video emsg offset, then audio emsg, then the manifest; null when none is
        // set.
        val serverTimeOffset = listOfNotNull(
            emsgBasedServerLivePointVideoOffset,
            emsgBasedServerLivePointAudioOffset
        ).firstOrNull() ?: manifestBasedServerLivePointOffset ?: return null

        return SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS) + serverTimeOffset
    }

    /**
     * The manifest offset is kept, so estimates fall back to it until an emsg reference is set
     * again.
     */
    fun reset() {
        emsgBasedServerLivePointVideoOffset = null
        emsgBasedServerLivePointAudioOffset = null
    }
}
