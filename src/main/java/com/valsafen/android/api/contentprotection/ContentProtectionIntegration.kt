package com.valsafen.android.api.contentprotection

/**
 * Adapts the license and certificate exchange of a DRM vendor. Each hook passes its input on
 * unchanged unless overridden.
 */
abstract class ContentProtectionIntegration {
    open fun onCertificateRequest(request: Request, callback: CertificateRequestCallback) {
        callback.request(request)
    }

    open fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        callback.request(request)
    }

    open fun onLicenseResponse(response: Response, callback: LicenseResponseCallback) {
        val body = response.body
        if (body != null) {
            callback.respond(body)
        } else {
            callback.error(IllegalStateException("The license response has no body"))
        }
    }
}
