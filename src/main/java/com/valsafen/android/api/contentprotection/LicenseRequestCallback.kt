package com.valsafen.android.api.contentprotection

/**
 * Exactly one of these is called, once, to go on with a license request.
 */
interface LicenseRequestCallback {
    /** Sends this request to the license server. */
    fun request(request: Request)

    /** Uses this license instead of asking the server. */
    fun respond(license: ByteArray)

    fun error(exception: Throwable)
}
