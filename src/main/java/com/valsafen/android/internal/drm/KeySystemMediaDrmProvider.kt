package com.valsafen.android.internal.drm

import com.valsafen.android.api.source.drm.KeySystemConfiguration
import o0.E_2
import o0.r_2
import o0.t_2
import o0.y_2
import java.util.UUID

/**
 * Implements Media3 MediaDrmProvider to be able to use `forceSoftwareDecrypt`.
 */
internal class KeySystemMediaDrmProvider(
    private val keySystemConfiguration: KeySystemConfiguration?,
) : r_2 {
    override fun acquireExoMediaDrm(uuid: UUID): t_2 {
        // If y_2.d throws E_2, the error is logged and i0.n_2(6) is returned, so this case never
        // escapes acquire.
        val mediaDrm: t_2 = try {
            y_2.d(uuid)
        } catch (e: E_2) {
            c0.b_2.e("FrameworkMediaDrm", "Failed to instantiate a FrameworkMediaDrm for uuid: $uuid.")
            i0.n_2(6)
        }
        // The flag is honored only for the UUID mapped to WIDEVINE, and only when a configuration
        // is present.
        if (uuid == androidx.media3.common.f_2.d && keySystemConfiguration != null && keySystemConfiguration.forceSoftwareDecrypt) {
            mediaDrm.e()
        }
        return mediaDrm
    }
}
