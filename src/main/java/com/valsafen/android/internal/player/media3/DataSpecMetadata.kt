package com.valsafen.android.internal.player.media3

data class DataSpecMetadata(
    // 0: unknown data type
    val dataType: Int = 0,
    // -1: unknown track type
    val trackType: Int = -1,
    val useForBandwidthMeasurement: Boolean = false,
) {
    /**
     * Merges the current metadata with [other] metadata.
     * Known values of [other] override the receiver's; unknown ones fall back to the receiver's.
     * [useForBandwidthMeasurement] is set if either of both has it set.
     *
     * @param other The metadata to override the receiver's metadata with.
     * @return A newly formed metadata with the merged values.
     */
    fun merge(other: DataSpecMetadata): DataSpecMetadata {
        // Example: (1, -1, false).merge(DataSpecMetadata(0, 2, true)) gives (1, 2, true). 0 and -1
        // count as unknown and never override.
        return DataSpecMetadata(
            if (other.dataType != 0) other.dataType else dataType,
            if (other.trackType != -1) other.trackType else trackType,
            other.useForBandwidthMeasurement || useForBandwidthMeasurement
        )
    }
}
