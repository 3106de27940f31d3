package com.valsafen.android.api

import com.valsafen.android.api.player.NetworkConfiguration

/**
 * The configuration of a player: its [license] (or the [licenseUrl] to fetch it from), its
 * [network] settings and whether tunneled playback is enabled.
 */
class ValsaFenConfig private constructor(
    val license: String?,
    val licenseUrl: String?,
    val network: NetworkConfiguration?,
    val isTunnelingEnabled: Boolean
) {

    class Builder {
        private var license: String? = null
        private var licenseUrl: String? = null
        private var network: NetworkConfiguration? = null
        private var tunnelingEnabled: Boolean = false

        fun license(license: String?) = apply { this.license = license }

        fun licenseUrl(licenseUrl: String?) = apply { this.licenseUrl = licenseUrl }

        fun network(network: NetworkConfiguration?) = apply { this.network = network }

        fun tunnelingEnabled(tunnelingEnabled: Boolean) = apply { this.tunnelingEnabled = tunnelingEnabled }

        fun build() = ValsaFenConfig(license, licenseUrl, network, tunnelingEnabled)
    }
}
