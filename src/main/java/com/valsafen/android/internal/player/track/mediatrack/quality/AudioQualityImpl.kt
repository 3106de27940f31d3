/*
 * Audio quality variant that keeps a minimum and a maximum sampling rate and reports their
 * midpoint; update stores the new rates and then hands the shared fields to applyUpdate, which
 * also dispatches the update event.
 */
package com.valsafen.android.internal.player.track.mediatrack.quality

import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality

class AudioQualityImpl(
    id: String,
    uid: Int,
    name: String?,
    bandwidth: Long,
    codecs: String?,
    private var minAudioSamplingRate: Long,
    private var maxAudioSamplingRate: Long
) : QualityImpl(id, uid, name, bandwidth, codecs), AudioQuality {
    /**
     * The midpoint is truncated toward zero: 44100 and 48001 sum to 92101, halved to 46050.5 and
     * returned as 46050.
     */
    override fun getAudioSamplingRate(): Long =
        ((minAudioSamplingRate + maxAudioSamplingRate) * 0.5).toLong()

    fun update(
        id: String = this.id,
        name: String? = this.name,
        bandwidth: Long = this.bandwidth,
        codecs: String? = this.codecs,
        minAudioSamplingRate: Long = this.minAudioSamplingRate,
        maxAudioSamplingRate: Long = this.maxAudioSamplingRate
    ) {
        this.minAudioSamplingRate = minAudioSamplingRate
        this.maxAudioSamplingRate = maxAudioSamplingRate
        applyUpdate(id, name, bandwidth, codecs)
    }
}
