/*
 * Finds integration factories by class name, skipping any class that is not present, and requires
 * each one found to be a Kotlin object. The resulting list is built once, on first use, and
 * addAutomaticIntegrations asks each factory for one integration and adds it to the view's player.
 */
package com.valsafen.android.internal.integration

import com.valsafen.android.api.ValsaFenView

private val availableIntegrations: List<IntegrationFactory> by lazy {
    loadIntegrationFactories()
}

internal fun loadIntegrationFactories(): List<IntegrationFactory> {
    return listOf(
        "com.valsafen.android.api.ads.ima.GoogleImaIntegrationFactory",
        "com.valsafen.android.api.ads.dai.GoogleDaiIntegrationFactory",
        "com.valsafen.android.api.ads.mediatailor.MediaTailorIntegrationFactory",
        "com.valsafen.android.api.ads.theoads.TheoAdsIntegrationFactory",
        "com.valsafen.android.api.cast.CastIntegrationFactory",
        "com.valsafen.android.api.millicast.MillicastIntegrationFactory",
    )
        .mapNotNull { factoryClassName ->
            val factoryClass = try {
                Class.forName(factoryClassName).asSubclass(IntegrationFactory::class.java).kotlin
            } catch (e: ClassNotFoundException) {
                // A missing class is simply left out, so the list holds only the factories that
                // can be loaded.
                return@mapNotNull null
            }
            factoryClass.objectInstance
                ?: throw IllegalStateException("Integration must be a singleton object that implements IntegrationFactory")
        }
}

internal fun ValsaFenView.addAutomaticIntegrations() {
    availableIntegrations.forEach {
        player.addIntegration(it.createIntegration(this))
    }
}
