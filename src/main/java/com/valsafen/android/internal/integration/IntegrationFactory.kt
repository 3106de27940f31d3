package com.valsafen.android.internal.integration

import com.valsafen.android.api.Integration
import com.valsafen.android.api.ValsaFenView

/**
 * Makes the integration of an optional module for a view. Implementations are Kotlin objects,
 * found by class name in loadIntegrationFactories.
 */
interface IntegrationFactory {
    fun createIntegration(view: ValsaFenView): Integration
}
