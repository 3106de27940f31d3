package com.valsafen.android.internal.latency

import android.os.Handler
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LivePlaybackSpeedControl
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.source.SourceType
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps a live stream at the target offset of the media item's live configuration by changing the
 * playback rate between its limits (media3's speed control does that). For HESP, an offset past
 * the configured maximum is recovered at once with a seek to the live point.
 */
class LatencyManagerImpl(
    private val speedControl: LivePlaybackSpeedControl = DefaultLivePlaybackSpeedControl.Builder().build(),
) : LatencyManager, LivePlaybackSpeedControl by speedControl {
    private val listeners = CopyOnWriteArrayList<Media3LatencyManagerEventListener>()
    private var player: ExoPlayer? = null
    private var handler: Handler? = null

    @Volatile
    private var recoveryOffsetUs: Long? = null

    @Volatile
    private var recovering = false

    fun setPlayer(player: ExoPlayer) {
        this.player = player
        handler = Handler(player.applicationLooper)
    }

    fun setLatencyConfiguration(type: SourceType, configuration: LatencyConfiguration?) {
        recoveryOffsetUs = configuration?.takeIf { type == SourceType.HESP }?.let { (it.maximumOffset * 1_000_000).toLong() }
        recovering = false
    }

    fun addEventListener(listener: Media3LatencyManagerEventListener) {
        listeners.add(listener)
    }

    fun removeEventListener(listener: Media3LatencyManagerEventListener) {
        listeners.remove(listener)
    }

    override fun getAdjustedPlaybackSpeed(liveOffsetUs: Long, bufferedDurationUs: Long): Float {
        val maximumOffsetUs = recoveryOffsetUs
        if (maximumOffsetUs != null && liveOffsetUs > maximumOffsetUs) {
            // Called on the playback thread: the seek runs on the player's thread, once until the
            // offset is back within the maximum.
            if (!recovering) {
                recovering = true
                handler?.post {
                    player?.seekToDefaultPosition()
                    listeners.forEach { it.onLatencyRecoverySeek() }
                }
            }
        } else {
            recovering = false
        }
        return speedControl.getAdjustedPlaybackSpeed(liveOffsetUs, bufferedDurationUs)
    }

    fun destroy() {
        handler?.removeCallbacksAndMessages(null)
        listeners.clear()
        player = null
        handler = null
    }
}
