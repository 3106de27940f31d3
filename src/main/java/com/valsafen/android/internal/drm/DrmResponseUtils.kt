/*
 * Helpers for DRM license data. They rewrite the key and key id strings of a ClearKey JSON license
 * response to base64url, gather the key ids that PSSH data carries for one scheme, and check
 * whether Widevine init data with content is present.
 */
package com.valsafen.android.internal.drm

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.extractor.mp4.PsshAtomUtil
import com.valsafen.android.internal.util.LoggerImpl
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
    fun log(throwable: Throwable) {
        if (LoggerImpl.isTagEnabled("THEO_Media3")) {
            val message = "Failed to adjust response data: ${response.toString(Charsets.UTF_8)}"
            Log.w("THEO_Media3", message, throwable)
            LoggerImpl.dispatchLog(Log.WARN, "THEO_Media3", message)
        }
    }

    return try {
        val json = JSONObject(response.decodeToString())
        // A missing keys array, or an entry without k or kid, throws JSONException, and then the
        // original response bytes are returned unchanged even if earlier entries were already
        // rewritten in the parsed object; other exceptions are not caught.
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
internal fun getKeyIds(drmInitData: DrmInitData, scheme: UUID): List<UUID> {
    val result = mutableListOf<UUID>()
    for (i in 0 until drmInitData.schemeDataCount) {
        val schemeData = drmInitData.get(i)

        if (schemeData.uuid == scheme) {
            val psshData = schemeData.data ?: continue
            val psshInfo = PsshAtomUtil.parsePsshAtom(psshData) ?: continue

            // When the parsed PSSH lists key ids, they are used and the Widevine payload is not
            // parsed.
            val psshKeyIds = psshInfo.keyIds
            if (psshKeyIds != null) {
                result += psshKeyIds
                continue
            }

            if (psshInfo.uuid != C.WIDEVINE_UUID) {
                // Other schemes contribute no key ids here.
                continue
            }

            // Extract key ids from Widevine DRM data.
            val widevineData = psshInfo.schemeData
            val widevinePsshData = WidevinePsshHeader.decodeFromByteArray(widevineData)
            val newKeyIds = widevinePsshData.keyIds.map {
                // Each Widevine key id is read as two big-endian longs: the first eight bytes give
                // the UUID's high half and the next eight its low half.
                val byteBuffer = ByteBuffer.wrap(it)
                byteBuffer.order(ByteOrder.BIG_ENDIAN)
                UUID(byteBuffer.long, byteBuffer.long)
            }
            result += newKeyIds
        }
    }
    return result.toList()
}

internal fun hasNonNullWidevineSchemaData(drmInitData: DrmInitData): Boolean {
    for (i in 0 until drmInitData.schemeDataCount) {
        // Returns true as soon as any entry matches Widevine and carries data; no entries gives
        // false.
        if (drmInitData.get(i).matches(C.WIDEVINE_UUID) && drmInitData.get(i).hasData()) {
            return true
        }
    }
    return false
}
