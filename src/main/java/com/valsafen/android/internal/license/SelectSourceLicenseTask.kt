/*
 * Derives a source license from the holder's current license and the source description, then
 * writes it back to the holder and returns it; if selection throws, the holder keeps its previous
 * license.
 */
package com.valsafen.android.internal.license

import com.valsafen.android.api.source.SourceDescription

internal class SelectSourceLicenseTask(
    private val licenseHolder: LicenseHolder,
    private val licenseSelector: LicenseSelector,
    private val sourceDescription: SourceDescription)
    : SelectLicenseTask {

    override suspend fun selectLicense(): LicenseData {
        val license = licenseSelector.selectSourceLicense(
            licenseHolder.license, sourceDescription)

        licenseHolder.license = license

        return license
    }
}
