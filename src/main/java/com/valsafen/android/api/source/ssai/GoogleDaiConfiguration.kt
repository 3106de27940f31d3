package com.valsafen.android.api.source.ssai

/**
 * A Google DAI stream; [availabilityType] picks the subclass in the dai package.
 *
 * @property apiKey the key of the DAI stream request, if it needs one.
 */
abstract class GoogleDaiConfiguration(
    val availabilityType: StreamType,
    val apiKey: String? = null
) : SsaiDescription() {
    val integration: SsaiIntegration = SsaiIntegration.GOOGLE_DAI
}
