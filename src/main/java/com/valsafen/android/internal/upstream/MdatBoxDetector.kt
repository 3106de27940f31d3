package com.valsafen.android.internal.upstream

import androidx.media3.container.Mp4Box
import androidx.media3.common.util.Util
import androidx.media3.common.util.ParsableByteArray
import kotlin.math.min

/**
 * Detects whether a received byte chunk contains a MP4 box of type mdat.
 */
internal class MdatBoxDetector {
    /**
     * Payload bytes of the current box still to be skipped; this may span several chunks.
     */
    private var activeBoxBytesRemaining = 0
    private var previousBytes: ByteArray = Util.EMPTY_BYTE_ARRAY

    /** Process bytes for checking whether one is an MDAT box  */
    fun processData(chunk: ByteArray): MdatProcessResult {
        var chunk = chunk
        // A header split across chunks is rebuilt by prepending the saved leftover. Example: 3
        // saved bytes plus a 100-byte chunk give 103 bytes to parse.
        if (previousBytes.isNotEmpty()) {
            val bytes = previousBytes.size + chunk.size
            val previousData = previousBytes.copyOf(bytes)
            System.arraycopy(chunk, 0, previousData, previousBytes.size, chunk.size)
            chunk = previousData
        }
        val atomData = ParsableByteArray(chunk)
        previousBytes = Util.EMPTY_BYTE_ARRAY
        var started = false
        while (atomData.bytesLeft() > 0) {
            // Skip the rest of the box in progress before reading the next header at a box
            // boundary.
            if (activeBoxBytesRemaining > 0) {
                val bytesToSkip = min(activeBoxBytesRemaining, atomData.bytesLeft())
                activeBoxBytesRemaining -= bytesToSkip
                atomData.skipBytes(bytesToSkip)
            }

            // Box header: 4-byte size followed by 4-byte type
            if (atomData.bytesLeft() >= 8) {
                // The size field includes the 8 header bytes, so only the payload remains to be
                // skipped.
                val size = atomData.readInt() - 8
                val type = atomData.readInt()
                if (type == Mp4Box.TYPE_mdat) {
                    // Set if any mdat header starts inside this chunk, even when other boxes
                    // follow it.
                    started = true
                }
                activeBoxBytesRemaining = size
            } else if (atomData.bytesLeft() > 0) {
                // Keep an incomplete header for the next chunk
                this.previousBytes = atomData.data.copyOfRange(atomData.position, atomData.limit())
                atomData.skipBytes(this.previousBytes.size)
            } else {
                this.previousBytes = Util.EMPTY_BYTE_ARRAY
            }
        }
        return MdatProcessResult(started)
    }
}
