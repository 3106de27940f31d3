/*
 * Builds the headers for a Titanium license request: one account header, either the raw token or a
 * Base64 JSON account object, plus a Base64 JSON header describing the CDM, app package and
 * Android release.
 */
package com.valsafen.android.internal.contentprotection.vendor.titanium

import android.content.Context
import android.os.Build
import android.util.Base64
import com.valsafen.android.api.source.drm.preintegration.TitaniumDRMConfiguration
import org.json.JSONObject

/**
 * The headers that identify the account, the device and its CDM to the Titanium license server.
 */
internal object TitaniumHeaders {
    fun createTitaniumHeaders(
        context: Context,
        configuration: TitaniumDRMConfiguration,
        cdmDescription: TitaniumCdmDescription,
    ): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        // A token already names the account; without one the account values are sent instead.
        val authToken = configuration.authToken
        // Any non-null token, even an empty one, wins and the account fields are not sent.
        if (authToken != null) {
            headers["AuthenticationToken"] = authToken
        } else {
            // JSONObject.put drops null values; a missing friendly name becomes manufacturer and
            // model joined by a space.
            val account = JSONObject()
                .put("AccountName", configuration.accountName)
                .put("CustomerName", configuration.customerName)
                .put("FriendlyName", configuration.friendlyName ?: "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("PortalId", configuration.portalId)
            headers["TitaniumAuthentication"] = account.toString().toBase64()
        }
        val cdm = JSONObject()
            .put("Name", cdmDescription.name)
            .put("Version", cdmDescription.version)
            .put("Application", context.packageName)
            .put("Platform", "Android ${Build.VERSION.RELEASE}")
        headers["TitaniumCdmDescription"] = cdm.toString().toBase64()
        return headers
    }

    /**
     * NO_WRAP keeps each header value on one line; the default flags would add line breaks.
     */
    private fun String.toBase64(): String = Base64.encodeToString(encodeToByteArray(), Base64.NO_WRAP)
}
