/*
 * Holds one audio track decoded from JSON. The JSON field named tracks fills qualities, and the
 * segment URL patterns and base URL come from Track.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class AudioTrack(
    val id: String,
    val language: String,
    override val label: String? = null,
    @SerialName("tracks")
    override val qualities: List<AudioQuality>,
    override val baseUrl: String? = null,
    val channels: Int? = null,
    val protection: SwitchingSetProtection? = null,
    override val continuationPattern: String,
    override val initializationPattern: String
) : Track {
    /**
     * Not serialized, so it must be assigned after decoding; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Transient
    override lateinit var parent: Presentation
}
