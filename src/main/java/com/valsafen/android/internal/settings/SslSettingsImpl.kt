package com.valsafen.android.internal.settings

import android.content.Context
import com.valsafen.android.api.settings.SslSettings
import com.valsafen.android.internal.network.http.SslContextManager

/**
 * The SSL settings of the SDK, kept by the shared SslContextManager.
 */
class SslSettingsImpl(private val context: Context) : SslSettings {

    override fun setCustomKeyStore(keyStore: java.security.KeyStore) {
        SslContextManager.getSharedInstance(context).setCustomKeyStore(keyStore)
    }
}
