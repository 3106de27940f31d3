package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.source.drm.DRMConfiguration

internal suspend fun ExoSourceCacher.CacheLicenseContinuation(
    isLicenseRenewal: Boolean,
    drmConfiguration: DRMConfiguration,
) {
    prepareJob.f()

    // A license is fetched only for a renewal or when no offline key set id is stored. This runs
    // after prepareJob.f() returns.
    if (isLicenseRenewal || offlineKeySetId == null) {
        cacheLicenseInternal(drmConfiguration, isLicenseRenewal)
    }
}
