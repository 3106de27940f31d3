package com.valsafen.android.api.network.http

/**
 * What an HTTP request fetches.
 */
enum class RequestType {
    MANIFEST,
    SEGMENT,
    CONTENT_PROTECTION,
    UNKNOWN
}
