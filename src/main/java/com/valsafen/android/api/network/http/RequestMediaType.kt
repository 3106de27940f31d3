package com.valsafen.android.api.network.http

/**
 * The kind of media a request fetches.
 */
enum class RequestMediaType {
    VIDEO,
    AUDIO,
    TEXT,
    IMAGE,
    UNKNOWN
}
