/*
 * Keeps an in-memory list of content protection builders, each keyed by an integration id and a
 * key system, and builds an integration for a DRM configuration on request. Registering a pair
 * first drops, with a logged warning, any builder already held for it and then appends the new
 * one, so each pair maps to at most one builder. A lookup returns the integration from the first
 * matching builder, or null when nothing is registered for the pair.
 */
package com.valsafen.android.internal.contentprotection.integration

import android.util.Log
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.internal.contentprotection.ContentProtectionBuilder

internal class ContentProtectionIntegrationRegistry : ContentProtectionIntegrationInitProvider {
    /**
     * Entries stay in insertion order, and a re-registered pair moves to the end.
     */
    private val contentProtectionBuilders: MutableList<ContentProtectionBuilder> = ArrayList()

    override fun buildContentProtectionIntegration(integrationId: String, keySystem: KeySystemId, drmConfiguration: DRMConfiguration): ContentProtectionIntegration? {
        return contentProtectionBuilders.firstOrNull {
            it.integrationId == integrationId && it.keySystem == keySystem
        }?.buildContentProtectionIntegration(drmConfiguration)
    }

    fun registerContentProtectionIntegration(integrationId: String, keySystem: KeySystemId, integrationFactory: ContentProtectionIntegrationFactory) {
        // Removing before adding keeps lookups from reaching an older factory; removeAll runs the
        // predicate on every entry, so a warning is logged for each entry it replaces.
        contentProtectionBuilders.removeAll { isOverwritingRegistration(integrationId, keySystem, it) }
        contentProtectionBuilders.add(
            ContentProtectionBuilder(integrationId, keySystem, integrationFactory)
        )
    }

    companion object {
        private fun isOverwritingRegistration(integrationId: String, keySystem: KeySystemId, configuration: ContentProtectionBuilder): Boolean {
            val isOverwriting = configuration.integrationId == integrationId && configuration.keySystem == keySystem
            if (isOverwriting) {
                Log.w("ValsaFen Global", "Overwriting an earlier registered integration for $integrationId and $keySystem.")
            }
            return isOverwriting
        }
    }
}
