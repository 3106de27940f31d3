package com.valsafen.android.api.contentprotection

/**
 * Exactly one of these is called, once, to go on with a certificate request.
 */
interface CertificateRequestCallback {
    fun request(request: Request)

    fun error(exception: Throwable)
}
