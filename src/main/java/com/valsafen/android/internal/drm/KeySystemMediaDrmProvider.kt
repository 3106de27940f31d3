package com.valsafen.android.internal.drm

import androidx.media3.common.C
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.UnsupportedDrmException
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import java.util.UUID

/**
 * Implements Media3 MediaDrmProvider to be able to use `forceSoftwareDecrypt`.
 */
internal class KeySystemMediaDrmProvider(
    private val keySystemConfiguration: KeySystemConfiguration?,
) : ExoMediaDrm.Provider {
    override fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm {
        // If newInstance throws UnsupportedDrmException, the error is logged and a
        // DummyExoMediaDrm is returned, so this case never escapes acquire.
        val mediaDrm: ExoMediaDrm = try {
            FrameworkMediaDrm.newInstance(uuid)
        } catch (e: UnsupportedDrmException) {
            Log.e("FrameworkMediaDrm", "Failed to instantiate a FrameworkMediaDrm for uuid: $uuid.")
            DummyExoMediaDrm()
        }
        // The flag is honored only for the UUID mapped to WIDEVINE, and only when a configuration
        // is present.
        if (uuid == C.WIDEVINE_UUID && keySystemConfiguration != null && keySystemConfiguration.forceSoftwareDecrypt) {
            mediaDrm.setPropertyString("securityLevel", "L3")
        }
        return mediaDrm
    }
}
