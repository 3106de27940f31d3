/*
 * Lists the features a license can grant by id. fromId scans the constants and returns null for an
 * unknown id, and getAllIds supplies the full list that the dummy license grants.
 */
package com.valsafen.android.internal.license

import com.google.gson.annotations.SerializedName

internal enum class LicensedFeature(val id: String) {
    @SerializedName("hesp") HESP("hesp"),
    @SerializedName("multiview") MULTIVIEW("multiview"),
    @SerializedName("theoads") THEOADS("theoads");

    companion object {
        fun fromId(id: String): LicensedFeature? {
            for (value in values()) {
                if (value.id == id) {
                    return value
                }
            }
            return null
        }

        fun getAllIds(): List<String> {
            return values().map { it.id }
        }
    }
}
