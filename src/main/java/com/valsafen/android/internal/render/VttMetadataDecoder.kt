/*
 * Decodes a metadata buffer by passing its bytes to EmsgBox.decode and wrapping the result as the
 * single VttMetadataEntry of a Metadata.
 */
package com.valsafen.android.internal.render

import androidx.media3.common.Metadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.metadata.MetadataDecoder
import androidx.media3.extractor.metadata.MetadataInputBuffer
import com.valsafen.android.internal.text.EmsgBox
import com.valsafen.android.internal.text.VttMetadataEntry

@UnstableApi
class VttMetadataDecoder : MetadataDecoder, Any() {
    override fun decode(inputBuffer: MetadataInputBuffer): Metadata? {
        // A buffer with no data yields null metadata.
        val data = inputBuffer.data ?: return null
        val mdat = EmsgBox.decode(data)
        return Metadata(VttMetadataEntry(mdat))
    }
}
