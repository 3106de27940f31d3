/*
 * Covers how LicenseSelector picks a player license and checks sources and features against it,
 * using a local license server that counts the requests it refuses. Each test starts from a fresh
 * Environment with its session storage cleared, because the selector reads and clears a license
 * cached there. The server is closed after each test.
 */
package com.valsafen.android.internal.license

import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.env.Environment
import com.valsafen.android.standin.LicenseServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseSelectorTest {

    private val server = LicenseServerStandIn()

    // Well formed but expired; no test builds a license that passes.
    private val expired = LicenseData(
        "test-key", listOf("*"), 1000L, 0L, "customer", listOf("android"), false, listOf("hesp")
    )

    @Before
    fun setUp() {
        Environment.createInstance(RuntimeEnvironment.getApplication())
        Environment.singleTon.sessionStorage.clearAll()
    }

    @After
    fun tearDown() = server.close()

    /**
     * The URL defaults to the local server, while url = null leaves the selector without a server
     * to ask.
     */
    private fun selector(license: String? = null, url: String? = server.url) =
        LicenseSelector(ValsaFenConfig.Builder().license(license).licenseUrl(url).build())

    /**
     * Passes only if the suspending block throws LicenseException with the given code; returning
     * normally fails the test.
     */
    private fun assertRefused(code: ErrorCode, block: suspend () -> Unit) {
        try {
            runBlocking { block() }
            fail("license accepted")
        } catch (e: LicenseException) {
            assertEquals(code, e.code)
        }
    }

    @Test
    fun withoutLicenseTheDefaultIsSelectedAndHoldsOnlyItsOwnHosts() = runBlocking {
        val selector = selector(url = null)
        // With no license and no URL, the built-in default is selected and no refusal is counted.
        val license = selector.selectPlayerLicense()
        assertEquals("android-default", license.key)
        assertEquals(0, server.refused)

        val other = SourceDescription(listOf(TypedSource("https://cdn.other.example/a.m3u8")))
        // The default license covers only its own hosts, so a source on another host is refused.
        assertRefused(ErrorCode.LICENSE_INVALID_SOURCE) { selector.selectSourceLicense(license, other) }
        val own = SourceDescription(listOf(TypedSource("https://vendor.example/a.m3u8")))
        assertEquals(license, selector.selectSourceLicense(license, own))
        // The default license does not grant the HESP feature.
        assertRefused(ErrorCode.LICENSE_INVALID_FEATURE) { selector.checkFeatureLicense(license, LicensedFeature.HESP) }
    }

    @Test
    fun badExpiredOrRefusedLicensesAreErrors() {
        assertRefused(ErrorCode.LICENSE_ERROR) { selector("not a license").selectPlayerLicense() }
        assertRefused(ErrorCode.LICENSE_EXPIRED) { selector(expired.encode()).selectPlayerLicense() }
        assertRefused(ErrorCode.LICENSE_ERROR) { selector().selectPlayerLicense() }
        // Across the three failed selections, the server counts exactly two refusals.
        assertEquals(2, server.refused)
    }

    @Test
    fun cachedLicenseIsReadBackAndClearedWhenInvalid() {
        // The expired license is written encoded into session storage and read back decoded, equal
        // to the original data.
        val source = LicenseSource(Environment.singleTon.sessionStorage)
        source.cacheLicense(expired.encode())
        assertEquals(expired, source.getCachedLicense())

        assertRefused(ErrorCode.LICENSE_ERROR) { selector().selectPlayerLicense() }
        // After a failed selection with that license cached, nothing is left under the storage
        // key.
        assertNull(Environment.singleTon.sessionStorage.getProperty("ValsaFen.license"))
    }
}
