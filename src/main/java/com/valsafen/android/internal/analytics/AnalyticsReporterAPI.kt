/*
 * Posts serialized reports over HTTP and keeps one session id in the environment's session
 * storage, so all reports in a session share it.
 */
package com.valsafen.android.internal.analytics

import android.util.Log
import com.valsafen.android.internal.env.Environment
import com.valsafen.android.internal.network.http.HttpRequest
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClientFactory
import com.valsafen.android.internal.util.LoggerImpl
import java.io.IOException
import java.net.URL
import java.util.UUID

class AnalyticsReporterAPI {

    /**
     * Reads the stored id, and on first access creates a random UUID and saves it; later reads
     * return the saved value.
     */
    val sessionId: String
        get() {
            var id = Environment.singleTon.sessionStorage.getProperty("sessionId")
            if (id == null) {
                id = UUID.randomUUID().toString()
                Environment.singleTon.sessionStorage.setProperty("sessionId", id)
            }
            return id
        }

    /**
     * Returns true once the response body has been read. It returns false on any IOException,
     * logging it when the tag is enabled; other exceptions are not caught here.
     */
    suspend fun sendReport(body: String, uri: String): Boolean {
        return try {
            val headers = hashMapOf<String, String>()
            headers["Content-Type"] = "application/x-www-form-urlencoded"
            headers["Accept"] = "text"
            val request: HttpRequest = UrlConnectionClientFactory(
                "POST", URL(uri), headers, body.toByteArray(Charsets.UTF_8)
            )
            // The response body is read but not used
            request.open().getBody()
            true
        } catch (e: IOException) {
            // Logs to Logcat and also through the internal logger's dispatch.
            if (LoggerImpl.isTagEnabled(TAG)) {
                val message = e.message.toString()
                Log.e(TAG, message, e)
                LoggerImpl.dispatchLog(Log.ERROR, TAG, message)
            }
            false
        }
    }

    companion object {
        private const val TAG = "AnalyticsReporterAPI"
    }
}
