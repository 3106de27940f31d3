/*
 * Immutable snapshot of a content player's twelve observable playback values, filled by
 * capturePlayerState and later compared field by field in applyPlayerState to choose which change
 * events to dispatch.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.player.ReadyState

internal data class PlayerState(val currentTime: Double,
                                val duration: Double,
                                val isEnded: Boolean,
                                val error: String?,
                                val isMuted: Boolean,
                                val isPaused: Boolean,
                                val playbackRate: Double,
                                val readyState: ReadyState,
                                val isSeeking: Boolean,
                                val videoWidth: Int,
                                val videoHeight: Int,
                                val volume: Double,
)
