package com.valsafen.android.internal.player

import com.valsafen.android.api.player.track.texttrack.TextTrackMode

/**
 * Holds a player's track related state.
 */
internal data class PlayerTracksState(val enabledVideoTrackId: String?,
                                      val videoTargetQualities: List<String>?,
                                      val enabledAudioTrackId: String?,
                                      val textTrackModes: Map<String, TextTrackMode>
)
