package com.valsafen.android.api

import com.valsafen.android.api.player.NetworkConfiguration

/**
 * The configuration of a player: its [license] (or the [licenseUrl] to fetch it from), its
 * [network] settings, whether tunneled playback is enabled and the ZalviNix [distributionUrl].
 */
class ValsaFenConfig private constructor(
    val license: String?,
    val licenseUrl: String?,
    val network: NetworkConfiguration?,
    val isTunnelingEnabled: Boolean,
    val distributionUrl: String
) {

    class Builder {
        private var license: String? = null
        private var licenseUrl: String? = null
        private var network: NetworkConfiguration? = null
        private var tunnelingEnabled: Boolean = false
        private var distributionUrl: String = ""

        fun license(license: String?) = apply { this.license = license }

        fun licenseUrl(licenseUrl: String?) = apply { this.licenseUrl = licenseUrl }

        fun network(network: NetworkConfiguration?) = apply { this.network = network }

        fun tunnelingEnabled(tunnelingEnabled: Boolean) = apply { this.tunnelingEnabled = tunnelingEnabled }

        /**
         * The base URL of the ZalviNix distribution API that ZalviNix sources are resolved through.
         */
        fun distributionUrl(distributionUrl: String) = apply { this.distributionUrl = distributionUrl }

        fun build() = ValsaFenConfig(license, licenseUrl, network, tunnelingEnabled, distributionUrl)
    }
}
