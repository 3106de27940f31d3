package com.valsafen.android.api.source.ssai

/**
 * The description of an ad insertion integration that the application brings; it is read from and
 * written to JSON by the serializer registered for [customIntegration] in
 * [CustomSsaiDescriptionRegistry].
 */
abstract class CustomSsaiDescription : SsaiDescription() {
    abstract val customIntegration: String
}
