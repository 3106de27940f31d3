/*
 * Translates between this library's key system ids and request types and Media3 values: scheme
 * UUIDs, request sub types for certificates and licenses, per-system configuration, and DataSpec
 * HTTP methods. Two suspend helpers each hand a callback bridge to a block and suspend until the
 * block's callback resumes the coroutine. This turns callback results into return values or thrown
 * exceptions.
 */
package com.valsafen.android.internal.drm

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.LicenseResponseCallback
import com.valsafen.android.api.contentprotection.RequestMethod
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.google.common.collect.ImmutableMap
import java.util.UUID
import kotlin.coroutines.suspendCoroutine

/**
 * Wraps [e] in a media DRM callback exception with an empty data spec.
 */
internal fun MediaDrmCallbackException(e: Throwable): MediaDrmCallbackException {
    // The exception carries an empty URI, empty headers and zero loaded bytes, so only the cause
    // describes the failure.
    val uri = Uri.EMPTY
    val dataSpec = DataSpec(uri)
    return MediaDrmCallbackException(dataSpec, uri, ImmutableMap.of(), 0L, e)
}

internal fun getCertificateRequestSubType(id: KeySystemId): RequestSubType {
    return when (id) {
        KeySystemId.WIDEVINE -> RequestSubType.WIDEVINE_CERTIFICATE
        else -> RequestSubType.UNKNOWN
    }
}

internal fun DRMConfiguration.getKeySystemConfiguration(id: KeySystemId): KeySystemConfiguration? {
    return when (id) {
        KeySystemId.WIDEVINE -> widevine
        KeySystemId.PLAYREADY -> playready
        KeySystemId.CLEAR_KEY -> clearkey
        else -> null
    }
}

internal fun getLicenseRequestSubType(id: KeySystemId): RequestSubType {
    return when (id) {
        KeySystemId.WIDEVINE -> RequestSubType.WIDEVINE_LICENSE
        KeySystemId.PLAYREADY -> RequestSubType.PLAYREADY_LICENSE
        KeySystemId.CLEAR_KEY -> RequestSubType.CLEARKEY_LICENSE
        else -> RequestSubType.UNKNOWN
    }
}

internal fun keySystemFromUuid(uuid: UUID): KeySystemId? {
    return when (uuid) {
        C.WIDEVINE_UUID -> KeySystemId.WIDEVINE
        C.PLAYREADY_UUID -> KeySystemId.PLAYREADY
        // Both the ClearKey UUID and the common PSSH UUID map to ClearKey; any other UUID gives
        // null.
        C.CLEARKEY_UUID, C.COMMON_PSSH_UUID -> KeySystemId.CLEAR_KEY
        else -> null
    }
}

/**
 * The block must call exactly one callback method, once. A second resume makes the continuation
 * throw, and no call at all leaves the caller suspended.
 */
internal suspend fun runWithLicenseRequestCallback(block: (LicenseRequestCallback) -> Unit): LicenseRequestChainStep {
    return suspendCoroutine { continuation ->
        block(LicenseRequestCallbackBridge(continuation))
    }
}

internal suspend fun runWithLicenseResponseCallback(block: (LicenseResponseCallback) -> Unit): ByteArray {
    return suspendCoroutine { continuation ->
        block(LicenseResponseCallbackBridge(continuation))
    }
}

/**
 * Maps a request method to the data spec HTTP method (1 = GET, 2 = POST, 3 = HEAD).
 */
internal fun toDataSpecHttpMethod(method: RequestMethod): Int {
    // Unlisted methods fall back to 2, the POST value.
    return when (method) {
        RequestMethod.GET -> 1
        RequestMethod.POST -> 2
        RequestMethod.HEAD -> 3
        else -> 2
    }
}
