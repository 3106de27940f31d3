/*
 * Attaches the watcher's analytics listener to the player's ExoPlayer.
 */
package com.valsafen.android.internal.player.media3

internal fun Media3ContentPlayer.addTagEnabledListener(enabledListener: Media3ContentPlayer.LogTagWatcher) {
  exoplayer.addAnalyticsListener(enabledListener.listener)
}
