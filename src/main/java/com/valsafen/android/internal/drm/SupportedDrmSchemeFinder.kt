package com.valsafen.android.internal.drm

import android.media.MediaDrm
import android.os.Build
import androidx.media3.common.C
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import java.util.UUID

/**
 * Returns the first configured key system whose scheme is supported on this device,
 * checked in the order Widevine, PlayReady, ClearKey. Falls back to Widevine.
 */
internal fun findSupportedScheme(configuration: DRMConfiguration): Pair<UUID, KeySystemConfiguration?> {
    // The check order sets the preference. Widevine is chosen whenever it is configured and
    // supported, even if others are too.
    if (configuration.widevine != null) {
        val scheme = C.WIDEVINE_UUID
        if (isCryptoSchemeSupported(scheme)) {
            return Pair(scheme, configuration.widevine)
        }
    }
    if (configuration.playready != null) {
        val scheme = C.PLAYREADY_UUID
        if (isCryptoSchemeSupported(scheme)) {
            return Pair(scheme, configuration.playready)
        }
    }
    if (configuration.clearkey != null) {
        val scheme = C.CLEARKEY_UUID
        if (isCryptoSchemeSupported(scheme)) {
            return Pair(scheme, configuration.clearkey)
        }
    }
    // When nothing configured is supported, or nothing is configured, the Widevine UUID comes back
    // with the Widevine configuration, which may be null.
    return Pair(C.WIDEVINE_UUID, configuration.widevine)
}

private fun isCryptoSchemeSupported(uuid: UUID): Boolean {
    // Below API 27 the ClearKey scheme is queried with a different UUID.
    return MediaDrm.isCryptoSchemeSupported(
        if (Build.VERSION.SDK_INT < 27 && uuid == C.CLEARKEY_UUID) C.COMMON_PSSH_UUID else uuid
    )
}
