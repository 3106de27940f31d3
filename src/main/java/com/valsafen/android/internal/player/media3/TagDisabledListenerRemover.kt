package com.valsafen.android.internal.player.media3

/**
 * Removes the watcher's listener object, as registered by addTagEnabledListener.
 */
internal fun Media3ContentPlayer.removeTagDisabledListener(disabledListener: Media3ContentPlayer.Media3TagWatcher) {
  exoplayer.removeListener(disabledListener.listener)
}
