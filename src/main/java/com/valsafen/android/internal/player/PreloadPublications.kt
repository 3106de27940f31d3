/*
 * Fetches several distributions at once, one child coroutine per id, and returns them in input
 * order; if any fetch throws, the whole scope fails.
 */
package com.valsafen.android.internal.player

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun ZalviNixIntegrationImpl.preloadPublications(distributionIds: List<String>) = coroutineScope {
    distributionIds.map { distributionId ->
        async {
            fetchDistribution(distributionId)
        }
    }.awaitAll()
}
