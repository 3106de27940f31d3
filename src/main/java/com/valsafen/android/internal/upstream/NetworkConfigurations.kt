/*
 * Holds one lazily built default NetworkConfiguration, which NetworkRetryPolicy uses for back-off
 * limits when it is given no configuration.
 */
package com.valsafen.android.internal.upstream

import com.valsafen.android.api.player.NetworkConfiguration

object NetworkConfigurations {

    /**
     * Built on first access, without locking.
     */
    private val defaultNetworkConfiguration: NetworkConfiguration by lazy(mode = LazyThreadSafetyMode.NONE) {
        createDefaultNetworkConfiguration()
    }

    private const val DEFAULT_MIN_MANIFEST_RETRY_COUNT = 3

    internal fun getDefaultNetworkConfiguration(): NetworkConfiguration = defaultNetworkConfiguration

    private fun createDefaultNetworkConfiguration() = NetworkConfiguration.Builder()
        .build()

}
