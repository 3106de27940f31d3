package com.valsafen.android.api.settings

import java.security.KeyStore

/**
 * The TLS settings of the player's connections.
 */
interface SslSettings {
    /** Trusts the certificates of [keyStore] besides the system's. */
    fun setCustomKeyStore(keyStore: KeyStore)
}
