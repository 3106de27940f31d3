/*
 * Uses the distribution already requested by setSourceCoroutine, stopping at the first endpoint
 * reported online, otherwise reporting a token error or handing over to the offline handler.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.zalvinix.Endpoint
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import java.util.Date

/**
 * Tries the endpoints group by group in order of priority, picking a weighted random endpoint
 * within a group until one of them is online.
 */
internal suspend fun ZalviNixIntegrationImpl.setSourceOnceLive(isRecovery: Boolean) {
    // Requires distributionEntry to be set first; if it is null, this line throws.
    val channel = distributionEntry!!.await()
    // Distinct ascending priorities: endpoints with priorities 2, 1, 2 give group 1 first, then
    // group 2.
    val priorities = channel.endpoints.map { it.priority }.distinct().sorted()
    var invalidSecurity = false
    var foundEndpoint: Endpoint? = null
    for (id in priorities) {
        val group: MutableList<Endpoint> = channel.endpoints.filter { it.priority == id }.toMutableList()
        while (foundEndpoint == null && group.size != 0) {
            foundEndpoint = selectWeightedRandom(group)

            val state = trySetSource(foundEndpoint, isRecovery)
            if (state == ConnectivityState.ONLINE) {
                return  // done
            } else {
                if (state == ConnectivityState.INVALID_SECURITY) {
                    invalidSecurity = true
                }
                // Each failed endpoint is removed, so it is tried at most once per call. Resetting
                // foundEndpoint keeps the loop drawing from what is left.
                group.remove(foundEndpoint)
                foundEndpoint = null
            }
        }
    }

    // A security failure on any endpoint wins over offline handling, even if other endpoints
    // failed for other reasons.
    if (invalidSecurity) {
        dispatchEvent(
            PlayerErrorEvent(
                Date(),
                ValsaFenException(
                    ErrorCode.MEDIA_LOAD_ERROR,
                    "Trying to play a token protected stream without the correct token configured."
                )
            )
        )
        return
    }

    // Reaching here means no online endpoint found.
    handleChannelOffline()
}
