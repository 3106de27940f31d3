package com.valsafen.android.internal.drm

import android.net.Uri
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.LicenseResponseCallback
import com.valsafen.android.api.contentprotection.RequestMethod
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import f3.h0_2
import o0.B_2
import java.util.Collections
import java.util.UUID
import kotlin.coroutines.suspendCoroutine

/**
 * Wraps [e] in a media DRM callback exception with an empty data spec.
 */
internal fun MediaDrmCallbackException(e: Throwable): B_2 {
    // The exception carries no request details: an empty URI, no headers and zero offsets.
    val uri = Uri.EMPTY
    val dataSpec = f0.l_2(uri, 0L, 1, null, Collections.emptyMap<String, String>(), 0L, -1L, null, 0, null)
    return B_2(dataSpec, uri, h0_2.x, 0L, e)
}

internal fun getCertificateRequestSubType(id: KeySystemId): RequestSubType {
    // Only Widevine has a certificate subtype; every other key system gets UNKNOWN.
    return when (id) {
        KeySystemId.WIDEVINE -> RequestSubType.WIDEVINE_CERTIFICATE
        else -> RequestSubType.UNKNOWN
    }
}

/**
 * Key systems without a field in DRMConfiguration yield null.
 */
internal fun getKeySystemConfiguration(configuration: DRMConfiguration, id: KeySystemId): KeySystemConfiguration? {
    return when (id) {
        KeySystemId.WIDEVINE -> configuration.widevine
        KeySystemId.PLAYREADY -> configuration.playready
        KeySystemId.CLEAR_KEY -> configuration.clearkey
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
        androidx.media3.common.f_2.d -> KeySystemId.WIDEVINE
        androidx.media3.common.f_2.e -> KeySystemId.PLAYREADY
        // Both ClearKey UUIDs map to CLEAR_KEY, matching the pre-API-27 substitution in
        // isCryptoSchemeSupported.
        androidx.media3.common.f_2.c, androidx.media3.common.f_2.b -> KeySystemId.CLEAR_KEY
        else -> null
    }
}

/**
 * Suspends until the callback is invoked, which may happen after block returns. If it is never
 * invoked the coroutine never resumes. Invoking it twice throws IllegalStateException.
 */
internal suspend fun runWithLicenseRequestCallback(block: (LicenseRequestCallback) -> Unit): DrmLicenseResult {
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
    // Unrecognized methods fall back to POST (2).
    return when (method) {
        RequestMethod.GET -> 1
        RequestMethod.POST -> 2
        RequestMethod.HEAD -> 3
        else -> 2
    }
}
