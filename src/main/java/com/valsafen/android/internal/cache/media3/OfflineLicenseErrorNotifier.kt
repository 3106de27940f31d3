/*
 * Reports a failed offline license creation to the events listener as a content protection caching
 * error, with an empty key id list.
 */
package com.valsafen.android.internal.cache.media3

import androidx.media3.exoplayer.drm.DrmSession
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.internal.cache.SourceCacher

internal fun SourceCacher.EventsListener.onLicenseError(
    e: DrmSession.DrmSessionException,
    isLicenseRenewal: Boolean,
) {
    // When the exception has no message, a fixed fallback text is used, and the exception itself
    // is handed to the error.
    val cachingTaskError = e.run {
        CachingTaskError(ErrorCode.CACHE_CONTENT_PROTECTION_ERROR, message ?: "Error while creating offline license", this)
    }
    onOfflineLicenseEvent(emptyList(), cachingTaskError, isLicenseRenewal)
}
