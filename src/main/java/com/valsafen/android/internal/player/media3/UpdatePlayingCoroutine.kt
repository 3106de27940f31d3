/*
 * While the scope stays active, it dispatches time updates and refreshes buffered state on the
 * player, once per timeUpdateInterval.
 */
package com.valsafen.android.internal.player.media3

import com.valsafen.android.internal.player.timeUpdateInterval
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.updatePlaying(contentPlayer: Media3ContentPlayer) {
    while (isActive) {
        contentPlayer.maybeDispatchTimeUpdate()
        contentPlayer.updateBuffered()
        delay(timeUpdateInterval)
    }
}
