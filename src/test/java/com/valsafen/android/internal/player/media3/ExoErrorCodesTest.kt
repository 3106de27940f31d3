/*
 * Checks fromExoErrorCode on one Media3 PlaybackException code from each group: connection
 * timeout, bad HTTP status, decoding, DRM licence and malformed manifest. The connection timeout
 * maps to NETWORK_TIMEOUT, apart from the other IO errors, which give NETWORK_ERROR.
 */
package com.valsafen.android.internal.player.media3

import androidx.media3.common.PlaybackException
import com.valsafen.android.api.error.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Test

class ExoErrorCodesTest {
    @Test
    fun mapsEachErrorGroupToItsErrorCode() {
        assertEquals(ErrorCode.NETWORK_TIMEOUT, fromExoErrorCode(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT))
        assertEquals(ErrorCode.NETWORK_ERROR, fromExoErrorCode(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertEquals(ErrorCode.MEDIA_DECODE_ERROR, fromExoErrorCode(PlaybackException.ERROR_CODE_DECODING_FAILED))
        assertEquals(ErrorCode.CONTENT_PROTECTION_ERROR, fromExoErrorCode(PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED))
        assertEquals(ErrorCode.MEDIA_LOAD_ERROR, fromExoErrorCode(PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED))
    }
}
