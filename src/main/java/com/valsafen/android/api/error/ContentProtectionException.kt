package com.valsafen.android.api.error

/**
 * A failure to acquire or apply a DRM license or certificate.
 */
class ContentProtectionException(
    code: ErrorCode,
    message: String,
    cause: Throwable? = null
) : ValsaFenException(code, message, cause)
