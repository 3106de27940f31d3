/*
 * Decides when the player keeps loading media by passing almost every LoadControl call to a
 * DefaultLoadControl built once in init, with one extra limit in shouldContinueLoading. Loading
 * goes on only while the default also wants to load and the buffered duration is below the Abr
 * target buffer. That target is read on every call, so a changed target takes effect at the next
 * check. The allocator, back buffer, lifecycle callbacks and start-of-playback decisions all come
 * from the wrapped instance.
 */
package com.valsafen.android.internal.player.media3

import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator

import com.valsafen.android.api.abr.Abr

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Load control that stops loading once the buffered duration reaches the [Abr] target buffer.
 */
internal class AbrLoadControl(private val abr: Abr) : LoadControl {
  /**
   * Holds the default instance that owns the allocator and the buffering state; it is created once
   * and never replaced.
   */
  private val loadControl: DefaultLoadControl

  init {
    // The arguments are min buffer, max buffer, buffer for playback and buffer after rebuffer: 50
    // 000 ms, Int.MAX_VALUE ms, 300 ms and 300 ms. With such a high maximum, the Abr target, not
    // the default, normally ends loading.
    loadControl = DefaultLoadControl.Builder().setBufferDurationsMs(
      50.seconds.inWholeMilliseconds.toInt(),
      Int.MAX_VALUE,
      300.milliseconds.inWholeMilliseconds.toInt(),
      300.milliseconds.inWholeMilliseconds.toInt(),
    )
      .build()
  }

  override fun getAllocator(): Allocator {
    return loadControl.allocator
  }

  override fun getBackBufferDurationUs(playerId: PlayerId): Long {
    return loadControl.getBackBufferDurationUs(playerId)
  }

  override fun onPrepared(playerId: PlayerId) {
    loadControl.onPrepared(playerId)
  }

  override fun onReleased(playerId: PlayerId) {
    loadControl.onReleased(playerId)
  }

  override fun onStopped(playerId: PlayerId) {
    loadControl.onStopped(playerId)
  }

  @Deprecated("Not supported")
  override fun onTracksSelected(
    renderers: Array<out Renderer>,
    trackGroups: TrackGroupArray,
    trackSelections: Array<out ExoTrackSelection?>
  ) {
    super.onTracksSelected(renderers, trackGroups, trackSelections)
  }

  @Deprecated("Not supported")
  override fun onTracksSelected(
    timeline: Timeline,
    bufferList: MediaSource.MediaPeriodId,
    rendererList: Array<out Renderer>,
    trackSelections: TrackGroupArray,
    trackStreamList: Array<out ExoTrackSelection?>
  ) {
    // Passes the five-argument callback to the three-argument overload above, dropping the
    // timeline and the period id.
    onTracksSelected(rendererList, trackSelections, trackStreamList)
  }

  override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean {
    return loadControl.retainBackBufferFromKeyframe(playerId)
  }

  override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
    // Example: a target of 20 gives 20 000 000 µs. If the default agrees, loading goes on at 19.9
    // s buffered and stops at 20.0 s.
    return loadControl.shouldContinueLoading(parameters)
      && (parameters.bufferedDurationUs < abr.targetBuffer.seconds.inWholeMicroseconds)
  }

  override fun shouldContinuePreloading(
    timeline: Timeline,
    mediaPeriodId: MediaSource.MediaPeriodId,
    loadingPeriodIndex: Long
  ): Boolean {
    return loadControl.shouldContinuePreloading(timeline, mediaPeriodId, loadingPeriodIndex)
  }

  @Deprecated("Not supported")
  override fun shouldStartPlayback(
    bufferedDurationUs: Long,
    playbackSpeed: Float,
    rebuffering: Boolean,
    targetLiveOffsetUs: Long
  ): Boolean {
    return super.shouldStartPlayback(bufferedDurationUs, playbackSpeed, rebuffering, targetLiveOffsetUs)
  }

  override fun onTracksSelected(
    parameters: LoadControl.Parameters,
    trackGroups: TrackGroupArray,
    trackSelections: Array<out ExoTrackSelection?>
  ) {
    loadControl.onTracksSelected(
      parameters,
      trackGroups,
      trackSelections
    )
  }

  override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean {
    // The start thresholds come from init: 300 ms both at first start and after a rebuffer.
    return loadControl.shouldStartPlayback(parameters)
  }
}
