/*
 * Whether an SSAI stream is VOD or live, matched by its type string.
 */
package com.valsafen.android.api.source.ssai

import com.google.gson.annotations.SerializedName

enum class StreamType(val type: String) {
    @SerializedName("vod")
    VOD("vod"),
    @SerializedName("live")
    LIVE("live");

    companion object {
        /**
         * Gives null for any other string, such as "Live".
         */
        @JvmStatic
        fun from(type: String): StreamType? = entries.firstOrNull { it.type == type }
    }
}
