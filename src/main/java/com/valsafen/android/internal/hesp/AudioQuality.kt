/*
 * Serializable description of one audio quality, with its segments, codec and sampling data, which
 * implements Quality and derives a frame rate from its sampling values.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class AudioQuality(
    val bandwidth: Int,
    override val id: String,
    val segments: List<Segment>,
    val activeSegment: Long,
    override val activeSequenceNumber: Long,
    override val baseUrl: String? = null,
    val codecs: String,
    val sampleRate: Int,
    override val segmentDuration: ScaledValue,
    val samplesPerFrame: Int,
) : Quality {
    /**
     * Left out of serialization, so it must be assigned after decoding; reading it first throws.
     */
    @Transient
    override lateinit var parent: Track
    /**
     * For example, a sampleRate of 48000 with 1024 samplesPerFrame gives 46.875 frames per second.
     */
    override val framesPerSecond: Double
        get() = sampleRate.toDouble() / samplesPerFrame
}
