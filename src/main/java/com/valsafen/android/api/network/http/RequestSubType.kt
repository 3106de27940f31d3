package com.valsafen.android.api.network.http

/**
 * A finer kind of request within its [RequestType].
 */
enum class RequestSubType {
    INITIALIZATION_SEGMENT,
    WIDEVINE_CERTIFICATE,
    WIDEVINE_LICENSE,
    PLAYREADY_LICENSE,
    CLEARKEY_LICENSE,
    UNKNOWN
}
