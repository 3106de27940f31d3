/*
 * Fetches one distribution by id with the current source's headers, or none when no source is set,
 * suspending until the result arrives.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.internal.zalvinix.model.channel.Distribution

internal suspend fun ZalviNixIntegrationImpl.fetchDistribution(distributionId: String): Distribution {
    val headers = zalviNixSource?.headers ?: emptyMap()
    val distribution = distributionService.getDistribution(distributionId, headers).await()
    return distribution
}
