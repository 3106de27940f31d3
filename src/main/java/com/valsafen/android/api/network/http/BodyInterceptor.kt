/*
 * Rewrites a whole response body, suspending until the replacement is ready.
 */
package com.valsafen.android.api.network.http

interface BodyInterceptor {
    suspend fun onBody(body: ByteArray): ByteArray
}
