/*
 * Renews one caching task's license by passing the DRM configuration straight to that task's
 * renew.
 */
package com.valsafen.android.internal.cache

import com.valsafen.android.api.cache.CachingTaskLicense
import com.valsafen.android.api.source.drm.DRMConfiguration

internal class CachingTaskLicenseImpl(private val task: CachingTaskImpl) : CachingTaskLicense {
    override fun renew(drmConfiguration: DRMConfiguration?) {
        task.renew(drmConfiguration)
    }
}
