/*
 * Tells the events listener that offline license creation has finished.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.internal.cache.SourceCacher

internal fun SourceCacher.EventsListener.onLicenseCachingFinished() {
    onFinishOfflineLicenseCreation()
}
