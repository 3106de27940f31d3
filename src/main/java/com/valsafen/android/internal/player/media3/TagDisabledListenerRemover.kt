/*
 * Detaches the watcher's analytics listener from the player's ExoPlayer.
 */
package com.valsafen.android.internal.player.media3

internal fun Media3ContentPlayer.removeTagDisabledListener(disabledListener: Media3ContentPlayer.LogTagWatcher) {
  exoplayer.removeAnalyticsListener(disabledListener.listener)
}
