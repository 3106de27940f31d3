/*
 * Reports player errors as analytics error events, with the player's current time multiplied by
 * 1000 and truncated, so 12.3456 becomes 12345.
 */
package com.valsafen.android.internal.analytics

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.ErrorEvent

internal class ErrorEventListener(
    private val impressionTracker: ImpressionTracker
) : EventListener<ErrorEvent> {

    override fun handleEvent(event: ErrorEvent) {
        val currentTime = (impressionTracker.player.currentTime * 1000).toLong()
        val error = event.errorObject.message
        // A null error message is sent as an empty string.
        impressionTracker.reporter.reportError(error ?: "", currentTime, null)
    }
}
