package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.source.drm.DRMConfiguration

/**
 * Returns the key set id from drmSession.a after any stored id has been released first.
 */
private fun ExoSourceCacher.OfflineKeySetIdProvider(
    drmConfiguration: DRMConfiguration,
    fmt: androidx.media3.common.o_2,
): ByteArray? {
    val defaultDrmSessionManager = drmSessionManagerProvider.build(drmConfiguration)
    val drmSession = o0.D_2(defaultDrmSessionManager, o0.j_2())
    try {
        // Release previously raised license if the value was provided
        offlineKeySetId?.let {
            releaseOrRemoveLicense(drmSession, it)
        }

        synchronized(drmSession) {
            c0.d_2.b(fmt.r != null)
            return drmSession.a(2, fmt, null)
        }
    } finally {
        // Runs even when the release or the request throws, so c is always quit.
        drmSession.c.quit()
    }
}
