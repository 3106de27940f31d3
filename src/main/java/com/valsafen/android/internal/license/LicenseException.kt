/*
 * Carries a license failure as a ValsaFenException together with the offending license, which may
 * be null. buildFromErrorCode picks the reason text from the error code: LICENSE_INVALID_SOURCE,
 * LICENSE_EXPIRED and LICENSE_INVALID_FEATURE get their own messages, and every other code,
 * LICENSE_ERROR included, gets INVALID_LICENSE_ERROR. DECODE_ERROR is reachable only by calling
 * the constructor directly.
 */
package com.valsafen.android.internal.license

import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException

internal class LicenseException(errorCode: ErrorCode, reason: String, val license: LicenseData?) : ValsaFenException(errorCode, reason) {

    companion object {

        const val DECODE_ERROR = "The provided license could not be decoded correctly."
        const val EXPIRED_LICENSE_ERROR = "The usage license for this video player has expired."
        const val INVALID_LICENSE_ERROR = "The license for this player is invalid."
        const val INVALID_LICENSE_FEATURE_ERROR = "The current feature is incompatible with the license for this player."
        const val INVALID_SOURCE_ERROR = "The provided video source is incompatible with the license for this player."

        fun buildFromErrorCode(errorCode: ErrorCode, license: LicenseData?): LicenseException {
            return if (errorCode === ErrorCode.LICENSE_INVALID_SOURCE) {
                LicenseException(errorCode, INVALID_SOURCE_ERROR, license)
            } else if (errorCode === ErrorCode.LICENSE_EXPIRED) {
                LicenseException(errorCode, EXPIRED_LICENSE_ERROR, license)
            } else if (errorCode === ErrorCode.LICENSE_INVALID_FEATURE) {
                LicenseException(errorCode, INVALID_LICENSE_FEATURE_ERROR, license)
            } else {
                LicenseException(errorCode, INVALID_LICENSE_ERROR, license)
            }
        }
    }
}
