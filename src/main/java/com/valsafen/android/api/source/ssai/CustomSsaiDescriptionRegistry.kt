package com.valsafen.android.api.source.ssai

import java.util.concurrent.ConcurrentHashMap

/**
 * The JSON serializers of custom SSAI integrations, by integration name.
 */
object CustomSsaiDescriptionRegistry {
    private val serializers = ConcurrentHashMap<String, CustomSsaiDescriptionSerializer>()

    @JvmStatic
    fun register(integration: String, serializer: CustomSsaiDescriptionSerializer) {
        serializers[integration] = serializer
    }

    /** Null when no serializer is registered for [integration]. */
    @JvmStatic
    fun deserialize(integration: String, json: String): CustomSsaiDescription? =
        serializers[integration]?.fromJson(json)

    /** Null when no serializer is registered for the description's integration. */
    @JvmStatic
    fun serialize(description: CustomSsaiDescription): String? =
        serializers[description.customIntegration]?.toJson(description)
}
