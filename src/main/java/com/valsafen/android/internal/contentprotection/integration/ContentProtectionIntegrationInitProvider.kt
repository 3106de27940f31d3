package com.valsafen.android.internal.contentprotection.integration

import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.source.drm.DRMConfiguration

/**
 * Builds the content protection integration registered for an integration id and key system.
 */
internal interface ContentProtectionIntegrationInitProvider {
    fun buildContentProtectionIntegration(integrationId: String, keySystem: KeySystemId, drmConfiguration: DRMConfiguration): ContentProtectionIntegration?
}
