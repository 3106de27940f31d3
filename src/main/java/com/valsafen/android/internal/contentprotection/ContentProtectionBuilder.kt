/*
 * Pairs an integration id and key system with a factory and builds an integration for each DRM
 * configuration by handing it to that factory.
 */
package com.valsafen.android.internal.contentprotection

import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.source.drm.DRMConfiguration

internal class ContentProtectionBuilder(val integrationId: String,
                                        val keySystem: KeySystemId,
                                        private val factory: ContentProtectionIntegrationFactory) {

    /**
     * Build a ContentProtectionIntegration for the given DRM configuration
     */
    fun buildContentProtectionIntegration(drmConfiguration: DRMConfiguration): ContentProtectionIntegration {
        // Nothing is cached, so each call goes to the factory again, even for the same
        // configuration.
        return factory.build(drmConfiguration)
    }

}
