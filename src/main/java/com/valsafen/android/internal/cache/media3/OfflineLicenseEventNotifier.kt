/*
 * Reports a cached offline license to the events listener with the given key ids, a null error and
 * the renewal flag.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.internal.cache.SourceCacher
import java.util.UUID

internal fun SourceCacher.EventsListener.onLicenseCached(
    keyIds: List<UUID>,
    isLicenseRenewal: Boolean,
) {
    onOfflineLicenseEvent(keyIds, null, isLicenseRenewal)
}
