package com.valsafen.android.api.source

import com.valsafen.android.api.source.addescription.AdDescription
import java.io.Serializable

/**
 * What a player plays: its streams, in order of preference, and what goes with them.
 */
data class SourceDescription @JvmOverloads constructor(
    val sources: List<TypedSource>,
    val textTracks: List<TextTrackDescription> = emptyList(),
    val ads: List<AdDescription> = emptyList(),
    val dvr: DvrConfiguration? = null,
    val abr: SourceAbrConfiguration? = null
) : Serializable
