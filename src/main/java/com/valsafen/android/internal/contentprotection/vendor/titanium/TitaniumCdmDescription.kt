package com.valsafen.android.internal.contentprotection.vendor.titanium

/**
 * The CDM a Titanium license request is made for.
 */
internal sealed class TitaniumCdmDescription(val name: String, val version: String) {
    object PlayreadyV2 : TitaniumCdmDescription("PlayReady", "2.0")

    object PlayreadyV3 : TitaniumCdmDescription("PlayReady", "3.0")

    object Widevine : TitaniumCdmDescription("Widevine", "1.0")
}
