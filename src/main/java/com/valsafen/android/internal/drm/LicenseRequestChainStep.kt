/*
 * Result of a license request step: Done carries the final license bytes, while Proceed carries a
 * request to continue with.
 */
package com.valsafen.android.internal.drm

import com.valsafen.android.api.contentprotection.Request

sealed class LicenseRequestChainStep {
    // Used by LicenseRequestCallbackBridge
    class Done(val response: ByteArray) : LicenseRequestChainStep()

    // Used by LicenseRequestCallbackBridge
    class Proceed(val request: Request) : LicenseRequestChainStep()
}
