package com.valsafen.android.internal.player

import com.valsafen.android.api.event.player.ErrorEvent

/**
 * Takes error events raised beside the content player, such as by the ads, and reports them as the
 * player's error.
 */
internal interface ContentPlayerErrorDispatcher {
    fun dispatchErrorEvent(event: ErrorEvent)
}
