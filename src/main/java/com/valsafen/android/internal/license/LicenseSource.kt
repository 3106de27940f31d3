/*
 * Reads, stores and clears a license string in session storage under one fixed key, and fetches a
 * fresh one over HTTP. getCachedLicense and tryRenewLicense both turn a non-empty string into
 * LicenseData. Both return null on an empty result or a LicenseException, logging the error only
 * when the tag is enabled. tryRenewLicense relies on getLicenseFromServer, which treats its
 * argument as a URL.
 */
package com.valsafen.android.internal.license

import android.util.Log
import com.valsafen.android.internal.env.SessionStorage
import com.valsafen.android.internal.network.http.HttpRequest
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClientFactory
import com.valsafen.android.internal.util.LoggerImpl
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap

internal class LicenseSource(private val licenseCache: SessionStorage) {

    fun getCachedLicense(): LicenseData? {
        try {
            val obfuscatedLicense =
                licenseCache.getProperty("ValsaFen.license")
            // A missing or empty entry counts as no cached license, which matches cacheLicense
            // never storing an empty string.
            if (obfuscatedLicense == null || obfuscatedLicense.length == 0) {
                return null
            }
            return LicenseData.createFromEncoded(obfuscatedLicense)
        } catch (e: LicenseException) {
            if (LoggerImpl.isTagEnabled(TAG)) {
                val log = e.message.toString()
                Log.e(TAG, log, e)
                LoggerImpl.dispatchLog(Log.ERROR, TAG, log)
            }
        }
        return null
    }

    fun cacheLicense(obfuscatedLicense: String) {
        // An empty string removes the entry instead of storing it, so getCachedLicense returns
        // null either way.
        if (obfuscatedLicense.length == 0) {
            clearCachedLicense()
        } else {
            licenseCache.setProperty("ValsaFen.license", obfuscatedLicense)
        }
    }

    fun clearCachedLicense() {
        licenseCache.clearProperty("ValsaFen.license")
    }

    suspend fun tryRenewLicense(encodedLicense: String): LicenseData? {
        try {
            val obfuscatedLicense = getLicenseFromServer(encodedLicense)
            // Null here covers a malformed URL or a failed request from getLicenseFromServer, as
            // well as an empty response body.
            if (obfuscatedLicense == null || obfuscatedLicense.length == 0) {
                return null
            }
            return LicenseData.createFromEncoded(obfuscatedLicense)
        } catch (e: LicenseException) {
            if (LoggerImpl.isTagEnabled(TAG)) {
                val log = e.message.toString()
                Log.e(TAG, log, e)
                LoggerImpl.dispatchLog(Log.ERROR, TAG, log)
            }
        }

        return null
    }

    // Returns null when the URL is malformed or the request fails.
    suspend fun getLicenseFromServer(encodedLicense: String): String? {
        try {
            // The argument itself is parsed as the request URL, and the whole response body is
            // decoded as UTF-8 and returned.
            val headers: MutableMap<String, String> = HashMap()
            headers["Accept"] = "text"
            val httpRequest: HttpRequest = UrlConnectionClientFactory(
                "GET", URL(encodedLicense),
                headers
            )
            val response = httpRequest.open()
            return response.getBody().decodeToString()
        } catch (e: MalformedURLException) {
            if (LoggerImpl.isTagEnabled(TAG)) {
                val log = e.message.toString()
                Log.e(TAG, log, e)
                LoggerImpl.dispatchLog(Log.ERROR, TAG, log)
            }
            return null
        } catch (e: IOException) {
            return null
        }
    }

    companion object {
        private const val TAG: String = "LicenseSource"
    }
}
