package com.valsafen.android.internal.player.media3

import androidx.media3.common.PlaybackException
import com.valsafen.android.api.error.ErrorCode

/**
 * The ErrorCode of a media3 PlaybackException error code, by its group: network (2xxx, timeouts
 * apart), decoding, audio and video processing (4xxx, 5xxx, 7xxx), DRM (6xxx); anything else fails
 * the load.
 */
fun fromExoErrorCode(exoErrorCode: Int): ErrorCode = when (exoErrorCode) {
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> ErrorCode.NETWORK_TIMEOUT
    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
    PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
    PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> ErrorCode.NETWORK_ERROR
    in 4000..5999, in 7000..7999 -> ErrorCode.MEDIA_DECODE_ERROR
    in 6000..6999 -> ErrorCode.CONTENT_PROTECTION_ERROR
    else -> ErrorCode.MEDIA_LOAD_ERROR
}
