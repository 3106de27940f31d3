/*
 * Holds a player license and converts it to and from its transport form. createFromEncoded decodes
 * with Encoding.http and parses the JSON with Gson, while encode serialises with
 * Json.jsonStringifyAscii and then encodes. The companion also builds fixed default and dummy
 * licenses, and isAboutToExpire and isValid supply the checks used when choosing a license.
 */
package com.valsafen.android.internal.license

import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.internal.util.Encoding
import com.valsafen.android.internal.util.Json
import java.util.Random
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName

internal data class LicenseData(
        @field:SerializedName("key")
        val key: String?,
        @field:SerializedName("domains_source")
        val domainsSource: List<String>,
        @field:SerializedName("expiration_date")
        val expirationDate: Long,
        @field:SerializedName("generation_date")
        val generationDate: Long,
        @field:SerializedName("customer_id")
        val customerId: String?,
        @field:SerializedName("sdks")
        val sdks: List<String>,
        @field:SerializedName("send_impression")
        val sendImpressions: Boolean,
        @field:SerializedName("features")
        val features: List<String>?,
) {

    /**
     * Not a constructor parameter, so the data class equals, hashCode and copy ignore it, and
     * every instance built by a constructor call gets listOf("localhost").
     */
    @field:SerializedName("domains_page")
    val domainsPage: List<String> = listOf("localhost")

    /**
     * Keeps every field but sets expiration to Long.MAX_VALUE and generation to now, so the copy
     * never reports isAboutToExpire.
     */
    fun convertToDummyLicense(): LicenseData {
        return LicenseData(
                key, domainsSource, Long.MAX_VALUE, System.currentTimeMillis(),
                customerId, sdks, sendImpressions, features
        )
    }

    fun encode(): String = Encoding.http.encode(Json.jsonStringifyAscii(this))

    fun encodeKey(): String = Encoding.local.encode(key)

    /**
     * True once expiration is within three days plus the random offset of now; with an offset of
     * +1 hour it turns true when 73 hours or less remain. A Long.MAX_VALUE expiration never
     * triggers it.
     */
    fun isAboutToExpire(): Boolean = System.currentTimeMillis() + EXPIRATION_TIME_IN_MILLIS + IS_ABOUT_TO_EXPIRE_RANGE >= expirationDate

    fun isValid(): Boolean {
        // An empty customerId still passes, as in the default and dummy licenses.
        return key != null && key.isNotEmpty() && customerId != null
    }

    companion object {
        /**
         * Three days is 259,200,000 ms and two hours is 7,200,000 ms; the offset below is drawn
         * once, when the companion is initialised.
         */
        private const val EXPIRATION_TIME_IN_MILLIS: Long = 3 * 24 * 60 * 60 * 1000
        private const val EXPIRATION_TIME_RANGE: Long = 2 * 60 * 60 * 1000

        // Random offset within +/- EXPIRATION_TIME_RANGE added to the expiration check
        private val IS_ABOUT_TO_EXPIRE_RANGE: Long = (Random().nextDouble() * (2 * EXPIRATION_TIME_RANGE - 1) - EXPIRATION_TIME_RANGE).toLong()

        fun createDefaultLicense(): LicenseData {
            return LicenseData(
                    key = "android-default",
                    domainsSource = listOf("vendor.example"),
                    expirationDate = Long.MAX_VALUE,
                    generationDate = System.currentTimeMillis(),
                    customerId = "",
                    sdks = listOf("android", "androidtv", "firetv"),
                    false,
                    features = listOf()
            )
        }

        fun createDummyLicense(): LicenseData {
            return LicenseData(
                    key = "android-dummy",
                    domainsSource = listOf("*"),
                    expirationDate = Long.MAX_VALUE,
                    generationDate = System.currentTimeMillis(),
                    customerId = "",
                    sdks = listOf("android", "androidtv", "firetv"),
                    false,
                    features = LicensedFeature.getAllIds()
            )
        }

        @Throws(LicenseException::class)
        fun createFromEncoded(encoded: String): LicenseData {
            // A parse failure throws with DECODE_ERROR; a null result or one failing isValid
            // throws LICENSE_ERROR, which carries the generic invalid-license message.
            val payload = Encoding.http.decode(encoded)
            val licenseData: LicenseData?
            try {
                licenseData = Gson().fromJson(payload, LicenseData::class.java)
            } catch (e: JsonParseException) {
                throw LicenseException(ErrorCode.LICENSE_ERROR, LicenseException.DECODE_ERROR, null)
            }
            if (licenseData == null || !licenseData.isValid()) {
                throw LicenseException.buildFromErrorCode(ErrorCode.LICENSE_ERROR, licenseData)
            }
            return licenseData
        }
    }
}
