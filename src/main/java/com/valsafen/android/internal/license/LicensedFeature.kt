package com.valsafen.android.internal.license

import q3.b_2

internal enum class LicensedFeature(val id: String) {
    @b_2("hesp") HESP("hesp"),
    @b_2("multiview") MULTIVIEW("multiview"),
    @b_2("theoads") THEOADS("theoads");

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
