package com.valsafen.android.internal.util

import android.util.Base64

/**
 * Reversible text encodings. http is used for license strings and analytics reports sent over the
 * network, local for values that stay on the device. Both are Base64 over the UTF-8 bytes; http
 * uses the URL-safe alphabet without padding so the text fits in URLs and form bodies.
 */
object Encoding {

    @JvmField
    val http = Base64Encoding(Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @JvmField
    val local = Base64Encoding(Base64.NO_WRAP)

    class Base64Encoding internal constructor(private val flags: Int) {

        /**
         * A null text encodes like the empty string.
         */
        fun encode(text: String?): String =
            Base64.encodeToString((text ?: "").toByteArray(Charsets.UTF_8), flags)

        /**
         * Text that is not valid Base64 decodes to the empty string.
         */
        fun decode(text: String): String = try {
            String(Base64.decode(text, flags), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            ""
        }
    }
}
