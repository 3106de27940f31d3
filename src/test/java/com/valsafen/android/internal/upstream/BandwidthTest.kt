/*
 * Covers two bandwidth parts. ChunkBandwidthMeter measures bitrate from packets on a flagged
 * request while the Robolectric clock is advanced by hand. AvailableBandwidth stores an estimate
 * through session storage and drops it once it is old.
 */
package com.valsafen.android.internal.upstream

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import org.robolectric.RuntimeEnvironment
import com.valsafen.android.internal.data.InternalSessionStorage
import com.valsafen.android.internal.player.media3.DataSpecMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BandwidthTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun chunkMeterMeasuresPacketsInsideMdatBoxes() {
        val meter = ChunkBandwidthMeter()
        val source = DefaultDataSource(context, false)
        // The custom data flag marks this request for measurement.
        val spec = DataSpec.Builder().setUri(Uri.parse("https://example.com/chunk"))
            .setCustomData(DataSpecMetadata(useForBandwidthMeasurement = true)).build()
        meter.onTransferStart(source, spec, true)
        // The first packet opens an mdat box of 10008 bytes and is not measured.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        // The 8 bytes are a 4-byte box size followed by a 4-byte box type.
        meter.onBytesReceived(source, spec, ByteBuffer.allocate(8).putInt(10008).putInt(0x6d646174).array(), true)
        repeat(3) {
            // 2000 bytes in 10 ms each: 1.6 Mbit/s.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
            meter.onBytesReceived(source, spec, ByteArray(2000), true)
        }
        // 2000 bytes is 16000 bits in 10 ms, which is 1,600,000 bit/s.
        assertEquals(1_600_000L, meter.bitrateEstimate)
    }

    @Test
    fun estimateIsPersistedForAnHour() {
        // A value written by one instance is read back by a new one, so it lives in storage rather
        // than in the object.
        AvailableBandwidth(context).storedBandwidth = 2_500_000.0
        assertEquals(2_500_000.0, AvailableBandwidth(context).storedBandwidth!!, 0.0)

        // The entry is written straight into session storage under the "default" key, with a
        // timestamp two hours old, past the hour the test name allows.
        val twoHoursAgo = System.currentTimeMillis() - 2 * 3600_000L
        InternalSessionStorage(context).setProperty(
            BandwidthConstants.sessionStorageProperty,
            """{"default":{"availableBandwidth":2500000.0,"storedTimestamp":$twoHoursAgo}}"""
        )
        // An expired entry reads back as null, not as the stale value.
        assertNull(AvailableBandwidth(context).storedBandwidth)
    }
}
