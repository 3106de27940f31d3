/*
 * Names the SSAI integrations; Gson and from both map each one by its integration string.
 */
package com.valsafen.android.api.source.ssai

import com.google.gson.annotations.SerializedName

enum class SsaiIntegration(val integration: String) {
    @SerializedName("google-dai")
    GOOGLE_DAI("google-dai");

    companion object {
        /**
         * Matching is exact, so "Google-DAI" gives null.
         */
        @JvmStatic
        fun from(integration: String): SsaiIntegration? = entries.firstOrNull { it.integration == integration }
    }
}
