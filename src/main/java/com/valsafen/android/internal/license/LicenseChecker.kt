/*
 * Each check reads only the given LicenseData and answers with a ValidationResult instead of
 * throwing; only the player check can give EXPIRED, while the source and feature checks give VALID
 * or INVALID.
 */
package com.valsafen.android.internal.license

import android.net.Uri
import com.valsafen.android.api.source.SourceDescription

/**
 * The rules a license is held to: it must be for this SDK and not expired, list the host of every
 * source played ("*" lists every host), and list every licensed feature used.
 */
internal class LicenseChecker {

    enum class ValidationResult { VALID, INVALID, EXPIRED }

    fun checkPlayerLicense(license: LicenseData): ValidationResult {
        val sdks: List<String>? = license.sdks
        // The validity and SDK checks come first, so a license that is both wrong and expired is
        // INVALID, not EXPIRED.
        if (!license.isValid() || sdks == null || !sdks.contains(SDK_ID)) {
            return ValidationResult.INVALID
        }
        // The expiration date is compared as epoch milliseconds; a date equal to now still counts
        // as valid.
        if (license.expirationDate < System.currentTimeMillis()) {
            return ValidationResult.EXPIRED
        }
        return ValidationResult.VALID
    }

    fun checkPlayerLicenseForSource(license: LicenseData, source: SourceDescription): ValidationResult {
        val domains: List<String>? = license.domainsSource
        // A missing domain list fails, but a source with no entries passes any list that is
        // present.
        if (domains == null) {
            return ValidationResult.INVALID
        }
        if (domains.contains(ANY_DOMAIN)) {
            return ValidationResult.VALID
        }
        for (typedSource in source.sources) {
            // A src that is missing or has no host, such as a relative path, fails the check.
            val host = typedSource.src?.let { Uri.parse(it).host }
            if (host == null || !domains.contains(host)) {
                return ValidationResult.INVALID
            }
        }
        return ValidationResult.VALID
    }

    fun checkFeatureLicense(license: LicenseData, feature: LicensedFeature): ValidationResult {
        // A license without a features list fails every feature.
        return if (license.features?.contains(feature.id) == true) ValidationResult.VALID else ValidationResult.INVALID
    }

    companion object {
        private const val SDK_ID = "android"
        private const val ANY_DOMAIN = "*"
    }
}
