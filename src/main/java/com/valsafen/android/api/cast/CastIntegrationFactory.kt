package com.valsafen.android.api.cast

import com.valsafen.android.api.Integration
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.internal.cast.chromecast.InternalCastIntegration
import com.valsafen.android.internal.integration.IntegrationFactory

/**
 * Gives each view the Chromecast integration (loaded by name in loadIntegrationFactories).
 */
object CastIntegrationFactory : IntegrationFactory {
    override fun createIntegration(view: ValsaFenView): Integration = InternalCastIntegration(view.context)
}
