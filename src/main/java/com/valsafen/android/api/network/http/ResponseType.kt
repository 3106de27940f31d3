package com.valsafen.android.api.network.http

/**
 * The form in which a response body is expected.
 */
enum class ResponseType {
    UNKNOWN
}
