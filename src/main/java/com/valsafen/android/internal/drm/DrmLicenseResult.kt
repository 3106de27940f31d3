package com.valsafen.android.internal.drm

import com.valsafen.android.api.contentprotection.Request

/**
 * The subclasses form a closed set, so a when over the result needs no else branch.
 */
sealed class DrmLicenseResult {
    // Used by LicenseRequestCallbackBridge
    class ResponseResult(val response: ByteArray) : DrmLicenseResult()

    // Used by LicenseRequestCallbackBridge
    class RequestResult(val request: Request) : DrmLicenseResult()
}
