/*
 * Publication modes, mapped by Gson from the lowercase strings in SerializedName; unlike
 * EndpointType, this enum is public.
 */
package com.valsafen.android.internal.zalvinix.model.channel

import com.google.gson.annotations.SerializedName

enum class PublicationMode {
    @SerializedName("demo")
    DEMO,

    @SerializedName("locked")
    LOCKED,

    @SerializedName("production")
    PRODUCTION,

    @SerializedName("promotional")
    PROMOTIONAL,
}
