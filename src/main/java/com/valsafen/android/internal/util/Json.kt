package com.valsafen.android.internal.util

import com.valsafen.android.internal.util.gson.GsonProvider

object Json {

    /**
     * Serializes with GsonProvider, so registered adapters apply, and escapes every non-ASCII
     * character as a \u sequence.
     */
    @JvmStatic
    fun jsonStringifyAscii(value: Any?): String {
        val json = GsonProvider.toJson(value)
        val builder = StringBuilder(json.length)
        for (c in json) {
            if (c.code < 0x80) {
                builder.append(c)
            } else {
                builder.append(String.format("\\u%04x", c.code))
            }
        }
        return builder.toString()
    }
}
