package com.valsafen.android.api.source

import com.google.gson.annotations.SerializedName
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import java.io.Serializable

/**
 * A side-loaded text track.
 *
 * @property srclang the language of the track.
 * @property isDefault whether the track is selected when no other is.
 */
data class TextTrackDescription @JvmOverloads constructor(
    val src: String,
    val srclang: String? = null,
    @SerializedName("default")
    val isDefault: Boolean = false,
    val label: String? = null,
    val format: TextTrackType = TextTrackType.NONE,
    val kind: TextTrackKind? = null
) : Serializable {
    companion object
}
