package com.valsafen.android.internal.cache.media3

import com.valsafen.android.internal.cache.SourceCacher

/**
 * Passes the key ids for a license event, with no error attached.
 */
private fun SourceCacher.EventsListener.OfflineLicenseEventNotifier(
    keyIds: List<ByteArray>,
    isLicenseRenewal: Boolean,
) {
    onOfflineLicenseEvent(keyIds, null, isLicenseRenewal)
}
