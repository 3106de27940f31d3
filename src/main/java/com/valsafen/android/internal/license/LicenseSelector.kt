/*
 * Decides which license the player runs with and validates it per source and per feature, throwing
 * LicenseException on failure. selectPlayerLicense tries, in order, the license string from
 * ValsaFenConfig, a copy cached by LicenseSource, and one fetched from the license URL.
 * tryRenewAndCacheLicense stores valid renewals and clears the cache otherwise.
 * selectSourceLicense then reuses the player license, renewing it when near expiry, before
 * LicenseChecker judges it against the source.
 */
package com.valsafen.android.internal.license

import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.env.Environment
import com.valsafen.android.internal.license.LicenseChecker.ValidationResult

internal class LicenseSelector(
        private val playerConfig: ValsaFenConfig,
        private val licenseChecker: LicenseChecker,
        private val licenseSource: LicenseSource,
) {

    constructor(playerConfig: ValsaFenConfig) : this(playerConfig, LicenseChecker(), LicenseSource(Environment.singleTon.sessionStorage))

    @Throws(LicenseException::class)
    suspend fun selectPlayerLicense(): LicenseData {
        var licenseUrl = playerConfig.licenseUrl ?: ""
        val passedLicenseString = playerConfig.license

        var licenseFromPlayerConfig: LicenseData? = null
        var licenseValidationResult: ValidationResult? = null

        // A malformed config license throws here. Without a licenseUrl, the URL becomes
        // DEFAULT_LICENSE_URL plus the key, so key "abc" gives ".../1/abc".
        if (!passedLicenseString.isNullOrEmpty()) {
            licenseFromPlayerConfig = LicenseData.createFromEncoded(passedLicenseString)
            if (licenseUrl.isEmpty()) {
                licenseUrl = DEFAULT_LICENSE_URL + licenseFromPlayerConfig.key
            }
        } else {
            // With neither a license nor a URL, the default license is returned without cache or
            // network access.
            if (licenseUrl.isEmpty()) {
                return LicenseData.createDefaultLicense()
            }
        }

        val cachedLicense = licenseSource.getCachedLicense()

        licenseValidationResult = licenseFromPlayerConfig?.let { licenseChecker.checkPlayerLicense(it) }
        // A valid config license wins. Renewal is attempted only when both it and any cached
        // license are near expiry, and a failed renewal still returns the config license.
        if (licenseFromPlayerConfig != null && licenseValidationResult == ValidationResult.VALID) {
            return if (licenseFromPlayerConfig.isAboutToExpire() && (cachedLicense == null || cachedLicense.isAboutToExpire())) {
                // Try to renew it.
                tryRenewAndCacheLicense(licenseUrl) ?: licenseFromPlayerConfig
            } else {
                licenseFromPlayerConfig
            }
        }

        // Reached only when there is no valid config license; an invalid cached license is
        // dropped.
        if (cachedLicense != null) {
            if (licenseChecker.checkPlayerLicense(cachedLicense) == ValidationResult.VALID) {
                val expired = cachedLicense.isAboutToExpire()
                return if (expired) tryRenewAndCacheLicense(licenseUrl) ?: cachedLicense else cachedLicense
            } else {
                licenseSource.clearCachedLicense()
            }
        }

        // A valid fetched license is cached as the received string. An invalid one falls through
        // to the throws below, with licenseValidationResult now holding its result.
        val encodedLicense = licenseSource.getLicenseFromServer(licenseUrl)
        if (!encodedLicense.isNullOrEmpty()) {
            val license = LicenseData.createFromEncoded(encodedLicense)
            licenseValidationResult = licenseChecker.checkPlayerLicense(license)
            if (licenseValidationResult == ValidationResult.VALID) {
                licenseSource.cacheLicense(encodedLicense)

                return license
            }
        } else if (licenseFromPlayerConfig != null && licenseValidationResult == ValidationResult.EXPIRED) {
            // An expired config license becomes a non-expiring copy instead of an error only when
            // the URL was derived from the key, not supplied in the config.
            if (licenseUrl == DEFAULT_LICENSE_URL + licenseFromPlayerConfig.key) {
                val dummyLicense = licenseFromPlayerConfig.convertToDummyLicense()

                // Switch to dummy instead of error.
                return dummyLicense
            }
        }

        // EXPIRED from whichever license was checked last yields LICENSE_EXPIRED; anything else,
        // including no check at all, yields LICENSE_ERROR.
        if (licenseValidationResult == ValidationResult.EXPIRED) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_EXPIRED, licenseFromPlayerConfig)
        }

        throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_ERROR, licenseFromPlayerConfig)
    }

    suspend fun selectSourceLicense(playerLicense: LicenseData?, source: SourceDescription?): LicenseData {
        if (playerLicense == null) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_ERROR, null)
        }
        if (source == null) {
            return playerLicense
        }

        var sourceLicense = playerLicense
        // A failed renewal keeps the current license, which is still checked below.
        if (sourceLicense.isAboutToExpire()) {

            val passedLicenseUrl = playerConfig.licenseUrl ?: ""

            val licenseUrl = if (passedLicenseUrl.isEmpty()) {
                DEFAULT_LICENSE_URL + playerLicense.key
            } else {
                passedLicenseUrl
            }
            val refreshedLicense = tryRenewAndCacheLicense(licenseUrl)
            if (refreshedLicense != null) {
                sourceLicense = refreshedLicense
            }
        }

        // Checks run in order: invalid, expired, then compatibility with the source.
        val licenseValidationResult = licenseChecker.checkPlayerLicense(sourceLicense)

        if (licenseValidationResult == ValidationResult.INVALID) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_ERROR, sourceLicense)
        }
        if (licenseValidationResult == ValidationResult.EXPIRED) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_EXPIRED, sourceLicense)
        }

        return if (licenseChecker.checkPlayerLicenseForSource(sourceLicense, source) == ValidationResult.INVALID) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_INVALID_SOURCE, sourceLicense)
        } else {
            sourceLicense
        }
    }

    internal suspend fun tryRenewAndCacheLicense(licenseUrl: String): LicenseData? {
        // Valid renewals are cached re-encoded through encode(). Any failure clears the cache, so
        // a failed renewal also discards an earlier cached license.
        val refreshedLicense = licenseSource.tryRenewLicense(licenseUrl)

        val isRefreshedLicenseValid = refreshedLicense != null && licenseChecker.checkPlayerLicense(refreshedLicense) == ValidationResult.VALID

        return if (isRefreshedLicenseValid) {
            licenseSource.cacheLicense(refreshedLicense!!.encode())
            refreshedLicense
        } else {
            licenseSource.clearCachedLicense()
            null
        }
    }

    fun checkFeatureLicense(license: LicenseData?, feature: LicensedFeature) {
        if (license == null) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_ERROR, null)
        }
        // Only INVALID throws; any other ValidationResult lets the feature through.
        val result = licenseChecker.checkFeatureLicense(license, feature)
        if (result == ValidationResult.INVALID) {
            throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_INVALID_FEATURE, license)
        }
    }

    companion object {
        const val DEFAULT_LICENSE_URL = "https://validate.vendor.example/1/"
    }
}
