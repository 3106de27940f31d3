/*
 * Serializable description of one video rendition, with its bandwidth, resolution, codecs and
 * segment list.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class VideoQuality(
    val bandwidth: Int,
    val averageBandwidth: Int? = null, // optional
    override val id: String,
    val resolution: Resolution,
    val segments: List<Segment>,
    val activeSegment: Long,
    override val activeSequenceNumber: Long,
    override val baseUrl: String? = null, // optional
    val codecs: String,
    val frameRate: ScaledValue, // frameRate encoded as rational
    override val segmentDuration: ScaledValue
) : Quality {

    /**
     * Excluded from serialization, so it must be assigned after decoding; reading it before then
     * throws.
     */
    @Transient
    override lateinit var parent: Track

    /**
     * For example, a value of 30000 with a scale of 1001 gives about 29.97.
     */
    override val framesPerSecond: Double
        get() = frameRate.value.toDouble() / frameRate.scale.toDouble()

}
