/*
 * Metadata of a cached segment: manifest URL, quality id, byte size, start and end values and
 * referencing keys, without the segment bytes.
 */
package com.valsafen.android.internal.cache.model

class SegmentMetadataEntry(
    key: String,
    val segmentURLsegmentByteRange: String,
    val manifestURL: String,
    val qualityId: String,
    val byteSize: Int,
    val startsAndEnds: DoubleArray,
    val references: Array<String>
) : CacheEntry(key) {

    /**
     * Only references may differ; the arrays are passed along as is, not copied.
     */
    fun copy(references: Array<String> = this.references): SegmentMetadataEntry =
        SegmentMetadataEntry(key, segmentURLsegmentByteRange, manifestURL, qualityId, byteSize, startsAndEnds,
            references)

    companion object {
        private const val serialVersionUID = 5484592782893342042L
    }
}
