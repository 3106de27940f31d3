package com.valsafen.android.api.source.ssai

/**
 * Converts the descriptions of one custom integration from and to JSON text.
 */
interface CustomSsaiDescriptionSerializer {
    fun fromJson(json: String): CustomSsaiDescription

    fun toJson(description: CustomSsaiDescription): String
}
