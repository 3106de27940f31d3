package com.valsafen.android.internal.drm

import android.util.Log
import b1.r_2
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.base64ToBase64Url
import org.json.JSONException
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Postprocess clearKey license response keys and ids to base64url.
 */
internal fun adjustClearKeyResponseData(response: ByteArray): ByteArray {
    // Logs only when the tag is enabled, and the message includes the whole response body.
    fun log(throwable: Throwable) {
        if (Logger2.isTagEnabled("THEO_Media3")) {
            val message = "Failed to adjust response data: ${response.toString(Charsets.UTF_8)}"
            Log.w("THEO_Media3", message, throwable)
            Logger2.dispatchLog(Log.WARN, "THEO_Media3", message)
        }
    }

    // Any JSONException returns the original bytes untouched, including earlier keys already
    // rewritten. This covers non-JSON input, a missing "keys" array, or an entry without "k" or
    // "kid". Other exception types propagate.
    return try {
        val json = JSONObject(response.decodeToString())
        val keys = json.getJSONArray("keys")

        for (i in 0 until keys.length()) {
            val obj = keys.getJSONObject(i)

            val kValue = obj.getString("k")
            obj.put("k", base64ToBase64Url(kValue))

            val kidValue = obj.getString("kid")
            obj.put("kid", base64ToBase64Url(kidValue))
        }

        val updatedResponse = json.toString()

        updatedResponse.encodeToByteArray()
    } catch (throwable: JSONException) {
        log(throwable)
        return response
    }
}

/**
 * Get key ids for a given scheme.
 */
internal fun androidx.media3.common.l_2.getKeyIds(scheme: UUID): List<UUID> {
    val result = mutableListOf<UUID>()
    for (i in 0 until u) {
        val schemeData = r[i]

        if (schemeData.s == scheme) {
            val psshData = schemeData.v ?: continue
            // Entries with no data, or data the parser rejects, contribute nothing.
            val psshInfo = r_2.j(psshData) ?: continue

            @Suppress("UNCHECKED_CAST")
            val psshKeyIds = psshInfo.u as Array<UUID>?
            if (psshKeyIds != null) {
                result += psshKeyIds
                continue
            }

            if (psshInfo.s != androidx.media3.common.f_2.d) {
                // Other schemes contribute no key ids here.
                continue
            }

            // Extract key ids from Widevine DRM data.
            val widevineData = psshInfo.t as ByteArray
            val widevinePsshData = WidevinePsshHeader.decodeFromByteArray(widevineData)
            // Each id is read as two big-endian longs. Bytes 00 01 … 0f give UUID
            // 00010203-0405-0607-0809-0a0b0c0d0e0f. An id shorter than 16 bytes throws
            // BufferUnderflowException.
            val newKeyIds = widevinePsshData.keyIds.map {
                val byteBuffer = ByteBuffer.wrap(it)
                byteBuffer.order(ByteOrder.BIG_ENDIAN)
                UUID(byteBuffer.long, byteBuffer.long)
            }
            result += newKeyIds
        }
    }
    // Duplicates across entries are kept; the result is a read-only copy.
    return result.toList()
}

/**
 * Returns true at the first entry passing both checks, and false when there are no entries.
 */
internal fun androidx.media3.common.l_2.hasNonNullWidevineSchemaData(): Boolean {
    for (i in 0 until u) {
        if (r[i].b(androidx.media3.common.f_2.d) && r[i].a()) {
            return true
        }
    }
    return false
}
