package com.valsafen.android.api.network.http

/**
 * Sees each request before it is sent and each response before the player reads it. Both hooks do
 * nothing unless overridden.
 */
interface HTTPInterceptor {
    suspend fun onRequest(request: InterceptableHTTPRequest) {}

    suspend fun onResponse(response: InterceptableHTTPResponse) {}
}
