/*
 * Picks the player license, stores it in the shared holder and returns it; on a LicenseException
 * the holder is left unchanged.
 */
package com.valsafen.android.internal.license

internal class SelectPlayerLicenseTask(
    private val licenseHolder: LicenseHolder,
    private val licenseSelector: LicenseSelector
) : SelectLicenseTask {
    @Throws(LicenseException::class)
    override suspend fun selectLicense(): LicenseData {
        val license =
            licenseSelector.selectPlayerLicense()
        licenseHolder.license = license
        return license
    }
}
