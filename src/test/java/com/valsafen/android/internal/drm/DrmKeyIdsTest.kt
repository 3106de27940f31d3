/*
 * Checks getKeyIds, which gathers key ids from the PSSH boxes of one DRM scheme, and
 * hasNonNullWidevineSchemaData. Each of the three Widevine key ids uses a different encoding, so
 * each extraction path is proved by its own id.
 */
package com.valsafen.android.internal.drm

import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.extractor.mp4.PsshAtomUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DrmKeyIdsTest {
    /**
     * The three ids have distinct byte patterns, so each result shows which encoding it came from.
     */
    private val boxId = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f")
    private val binaryId = UUID.fromString("10111213-1415-1617-1819-1a1b1c1d1e1f")
    private val hexId = UUID.fromString("20212223-2425-2627-2829-2a2b2c2d2e2f")

    @Test
    fun keyIdsComeFromPsshBoxesAndWidevineHeaders() {
        // A version 1 box lists its key ids; a version 0 Widevine box carries them in the
        // protobuf header (field 2), as 16 bytes or as 32 hex characters.
        val hex = "202122232425262728292a2b2c2d2e2f".encodeToByteArray()
        // 0x12 is the protobuf tag for field 2 with a length-delimited value, and the next byte is
        // the length. One entry holds 16 raw bytes and the other holds 32 ASCII hex characters.
        val widevineHeader = byteArrayOf(0x12, 16) + bytes(binaryId) + byteArrayOf(0x12, 32) + hex
        val drmInitData = DrmInitData(
            DrmInitData.SchemeData(C.WIDEVINE_UUID, "video/mp4", PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, arrayOf(boxId), null)),
            DrmInitData.SchemeData(C.WIDEVINE_UUID, "video/mp4", PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, widevineHeader)),
            DrmInitData.SchemeData(C.PLAYREADY_UUID, "video/mp4", PsshAtomUtil.buildPsshAtom(C.PLAYREADY_UUID, byteArrayOf(1))),
        )

        // The result is compared as a set because the order of the ids is not asserted.
        assertEquals(setOf(boxId, binaryId, hexId), getKeyIds(drmInitData, C.WIDEVINE_UUID).toSet())
        // The PlayReady box has a one-byte payload with no key ids, so the result is empty.
        assertEquals(emptyList<UUID>(), getKeyIds(drmInitData, C.PLAYREADY_UUID))
        // A Widevine scheme whose data is null does not count as having schema data.
        assertFalse(hasNonNullWidevineSchemaData(DrmInitData(DrmInitData.SchemeData(C.WIDEVINE_UUID, "video/mp4", null))))
    }

    /**
     * Writes the UUID's 16 bytes big-endian, most significant half first, which is the raw key id
     * layout used in the header.
     */
    private fun bytes(id: UUID) = java.nio.ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array()
}
