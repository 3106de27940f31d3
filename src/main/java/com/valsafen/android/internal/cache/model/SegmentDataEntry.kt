/*
 * Holds a segment's bytes with its URL-and-range string, manifest URL and references; the
 * transient data buffer is skipped by Java serialization.
 */
package com.valsafen.android.internal.cache.model

import java.nio.ByteBuffer

class SegmentDataEntry(
    key: String,
    val segmentURLsegmentByteRange: String,
    val manifestURL: String,
    @field:Transient var data: ByteBuffer,
    val references: Array<String>
) : CacheEntry(key) {
    companion object {
        private const val serialVersionUID = 8388140471332328602L
    }
}
