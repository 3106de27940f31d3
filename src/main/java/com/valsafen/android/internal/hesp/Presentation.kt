/*
 * Serializable presentation holding its tracks, time bounds, current time and an optional base URL
 * and protection.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Presentation(
    val id: String,
    val timeBounds: TimeBounds,
    val audio: List<AudioTrack>,
    val video: List<VideoTrack>,
    val currentTime: ScaledValue,
    val baseUrl: String? = null,
    val protection: SwitchingSetProtection? = null
) {
    /**
     * Not serialized; it must be assigned after decoding, before any read.
     */
    @Transient
    lateinit var parent: HespManifest
}
