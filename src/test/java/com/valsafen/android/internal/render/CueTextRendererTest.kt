package com.valsafen.android.internal.render

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.RendererCapabilities
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CueTextRendererTest {
    @Test
    fun media3CuesAreHandled() {
        val renderer = CueTextRenderer({}, Looper.getMainLooper())
        val support = renderer.supportsFormat(Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES).build())
        assertEquals(C.FORMAT_HANDLED, RendererCapabilities.getFormatSupport(support))
    }
}
