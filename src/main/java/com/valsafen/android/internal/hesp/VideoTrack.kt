/*
 * Holds one video track decoded with kotlinx.serialization, with its qualities read from the JSON
 * "tracks" field. The parent presentation is not serialized and must be assigned after decoding.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A video track.
 */
@Serializable
data class VideoTrack(
        val id: String,
        override val label: String? = null,
        @SerialName("tracks")
        override val qualities: List<VideoQuality>,
        override val baseUrl: String? = null,
        val protection: SwitchingSetProtection? = null,
        val captions: List<Caption>? = null,
        override val continuationPattern: String,
        override val initializationPattern: String
) : Track {
    /**
     * Decoding leaves this unset, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    @Transient
    override lateinit var parent: Presentation

    companion object {
        /**
         * JvmStatic lets Java callers invoke these as static methods on VideoTrack.
         */
        @JvmStatic
        fun qualitiesSerializer(): KSerializer<List<VideoQuality>> = ListSerializer(VideoQuality.serializer())

        @JvmStatic
        fun captionsSerializer(): KSerializer<List<Caption>> = ListSerializer(Caption.serializer())
    }
}
