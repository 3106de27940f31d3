package com.valsafen.android.internal.drm

import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The licenseRequestCallback bridge used to pass along the result from the ContentProtection API
 * to a continuation waiting for a license result.
 */
class LicenseRequestCallbackBridge(
    private val continuation: Continuation<LicenseRequestChainStep>,
) : LicenseRequestCallback {
    /**
     * Only one of the three methods may be called, and only once. A second call throws
     * IllegalStateException because the continuation has already resumed.
     */
    override fun error(exception: Throwable) {
        continuation.resumeWithException(exception)
    }

    /**
     * A modified request and a finished license reach the waiting caller as distinct result types.
     */
    override fun request(request: Request) {
        continuation.resume(LicenseRequestChainStep.Proceed(request))
    }

    override fun respond(license: ByteArray) {
        continuation.resume(LicenseRequestChainStep.Done(license))
    }
}
