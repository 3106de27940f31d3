package com.valsafen.android.internal.util

import java.security.MessageDigest

object HashUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, used as a file name for cache keys.
     */
    @JvmStatic
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }
}
