package com.valsafen.android.api.cache

import com.valsafen.android.api.source.drm.DRMConfiguration

/**
 * The offline DRM license of a caching task.
 */
interface CachingTaskLicense {
    /**
     * Fetches the license again, with [drmConfiguration] instead of the source's own when given.
     */
    fun renew(drmConfiguration: DRMConfiguration? = null)
}
