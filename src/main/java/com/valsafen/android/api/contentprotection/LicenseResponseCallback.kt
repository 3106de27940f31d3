package com.valsafen.android.api.contentprotection

/**
 * Exactly one of these is called, once, to hand the license on to the player.
 */
interface LicenseResponseCallback {
    fun respond(license: ByteArray)

    fun error(exception: Throwable)
}
