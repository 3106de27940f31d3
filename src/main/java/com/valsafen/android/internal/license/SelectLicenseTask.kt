package com.valsafen.android.internal.license

/**
 * One license selection: a player license, or a source license derived from the held one.
 */
internal interface SelectLicenseTask {
    @Throws(LicenseException::class)
    suspend fun selectLicense(): LicenseData
}
