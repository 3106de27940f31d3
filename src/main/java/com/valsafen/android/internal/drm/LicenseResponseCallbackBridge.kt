package com.valsafen.android.internal.drm

import com.valsafen.android.api.contentprotection.LicenseResponseCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The licenseResponseCallback bridge used to pass along the license response from the ContentProtection API
 * to a continuation waiting for it.
 */
class LicenseResponseCallbackBridge(
    private val continuation: Continuation<ByteArray>,
) : LicenseResponseCallback {
    /**
     * Either respond or error may run, exactly once. Any further call throws IllegalStateException
     * from the already resumed continuation.
     */
    override fun respond(license: ByteArray) {
        continuation.resume(license)
    }

    override fun error(exception: Throwable) {
        continuation.resumeWithException(exception)
    }
}
