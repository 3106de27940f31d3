package com.valsafen.android.internal.zalvinix.utils

import android.media.MediaCodecList
import android.media.MediaFormat

/**
 * What the device's decoders can do.
 */
internal object DecoderCapabilities {

    /**
     * The name of the first H.264 (AVC) decoder of the device, or null when it has none.
     */
    @JvmStatic
    fun findAvcDecoderName(): String? = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
        !info.isEncoder && info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }
    }?.name
}
