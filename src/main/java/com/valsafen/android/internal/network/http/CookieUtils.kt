package com.valsafen.android.internal.network.http

import java.net.CookieHandler
import java.net.URI

object CookieUtils {

    /**
     * The cookies the handler holds for the uri, joined into one Cookie header value, or null when
     * it holds none.
     */
    fun getCookieHeader(cookieHandler: CookieHandler, uri: URI, headers: Map<String, List<String>>): String? {
        return cookieHandler.get(uri, headers)
            .filterKeys { it.equals("Cookie", ignoreCase = true) }
            .values.flatten()
            .takeIf { it.isNotEmpty() }
            ?.joinToString("; ")
    }

    /**
     * Hands the Set-Cookie headers of a response from the uri to the handler.
     */
    fun storeCookiesFromHeaders(cookieHandler: CookieHandler, uri: URI, headers: Map<String, List<String>>) {
        cookieHandler.put(uri, headers)
    }
}
