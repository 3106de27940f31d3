package com.valsafen.android.api.source.drm

import com.google.gson.annotations.SerializedName

/**
 * The DRM vendor integration a [DRMConfiguration] is for. [integrationId] is its name in a source
 * description and in the integration registry.
 */
enum class DRMIntegrationId(val integrationId: String) {
    @SerializedName("custom")
    CUSTOM("custom"),
    @SerializedName("axinom")
    AXINOM("axinom"),
    @SerializedName("azure")
    AZURE("azure"),
    @SerializedName("conax")
    CONAX("conax"),
    @SerializedName("drmtoday")
    DRMTODAY("drmtoday"),
    @SerializedName("irdeto")
    IRDETO("irdeto"),
    @SerializedName("keyos")
    KEYOS("keyos"),
    @SerializedName("titanium")
    TITANIUM("titanium"),
    @SerializedName("vudrm")
    VUDRM("vudrm"),
    @SerializedName("xstream")
    XSTREAM("xstream");

    companion object {
        /** The id named [integrationId], or null when there is none. */
        @JvmStatic
        fun from(integrationId: String): DRMIntegrationId? = entries.firstOrNull { it.integrationId == integrationId }
    }
}
