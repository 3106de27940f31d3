/*
 * Turns a before-and-after comparison of a content player into player events. capturePlayerState
 * copies twelve observable values from a player into a PlayerState. applyPlayerState later reads
 * the same values from a player, possibly a different one, and dispatches an event for each
 * difference, in a fixed order and with a fresh timestamp each. applyPlayerState writes nothing to
 * either player; dispatching is its only effect.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.event.player.CanPlayEventImpl
import com.valsafen.android.internal.event.player.CanPlayThroughEventImpl
import com.valsafen.android.internal.event.player.DurationChangeEvent
import com.valsafen.android.internal.event.player.EndedEvent
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.event.player.LoadedDataEventImpl
import com.valsafen.android.internal.event.player.LoadedMetadataEventImpl
import com.valsafen.android.internal.event.player.PauseEvent
import com.valsafen.android.internal.event.player.PlayEvent
import com.valsafen.android.internal.event.player.RateChangeEventImpl
import com.valsafen.android.internal.event.player.ReadyStateChangeEventImpl
import com.valsafen.android.internal.event.player.ResizeEventImpl
import com.valsafen.android.internal.event.player.SeekedEvent
import com.valsafen.android.internal.event.player.SeekingEvent
import com.valsafen.android.internal.event.player.TimeUpdateEvent
import com.valsafen.android.internal.event.player.VolumeChangeEventImpl
import com.valsafen.android.api.event.player.PlayerEvent
import java.util.Date

/**
 * The `from` values are the earlier snapshot and the `to` values are current; called twice with
 * the same snapshot and an unchanged player, only the readyState threshold events and any error
 * event fire.
 */
internal fun applyPlayerState(to: ContentPlayer, from: PlayerState, dispatcher: EventDispatcher<PlayerEvent>) {
    val prevCurrentTime = from.currentTime
    val prevDuration = from.duration
    val prevEnded = from.isEnded
    val prevError = from.error
    val prevMuted = from.isMuted
    val prevPaused = from.isPaused
    val prevPlaybackRate = from.playbackRate
    val prevReadyState = from.readyState
    val prevSeeking = from.isSeeking
    val prevVideoWidth = from.videoWidth
    val prevVideoHeight = from.videoHeight
    val prevVolume = from.volume
    val currentTime = to.currentTime
    val duration = to.duration
    val ended = to.isEnded
    val error = to.error
    val muted = to.isMuted
    val paused = to.isPaused
    val playbackRate = to.playbackRate
    val readyState: ReadyState = to.readyState
    val seeking = to.isSeeking
    val videoWidth = to.videoWidth
    val videoHeight = to.videoHeight
    val volume = to.volume
    val currentProgramDateTime = to.currentProgramDateTime

    // Only a transition fires: a paused snapshot with a now-playing player dispatches PlayEvent,
    // while paused in both dispatches nothing.
    if (paused && prevPaused.not()) {
        dispatcher.dispatchEvent(PauseEvent(Date(), currentTime))
    } else if (paused.not() && prevPaused) {
        dispatcher.dispatchEvent(PlayEvent(Date(), currentTime))
    }
    // This and the three other readyState threshold checks compare only the current state, so each
    // fires on every call while the level is reached, even if prevReadyState was already that
    // high.
    if (readyState >= ReadyState.HAVE_METADATA) {
        dispatcher.dispatchEvent(LoadedMetadataEventImpl(PlayerEventTypes.LOADEDMETADATA, Date(), currentTime))
    }
    // NaN never equals itself, so without the isNaN check an unknown duration would fire on every
    // call; a change from NaN to 120.0 still fires, one from 120.0 to NaN does not.
    if (duration != prevDuration && !duration.isNaN()) {
        dispatcher.dispatchEvent(DurationChangeEvent(PlayerEventTypes.DURATIONCHANGE, Date(), duration))
    }
    if (videoWidth != prevVideoWidth || videoHeight != prevVideoHeight) {
        dispatcher.dispatchEvent(ResizeEventImpl(Date(), currentTime, videoWidth, videoHeight))
    }
    if (playbackRate != prevPlaybackRate) {
        dispatcher.dispatchEvent(RateChangeEventImpl(Date(), currentTime, playbackRate))
    }
    if (currentTime != prevCurrentTime) {
        dispatcher.dispatchEvent(TimeUpdateEvent(Date(), currentTime, currentProgramDateTime))
    }
    if (ended && prevEnded.not()) {
        dispatcher.dispatchEvent(EndedEvent(Date(), currentTime))
    }
    if (readyState >= ReadyState.HAVE_CURRENT_DATA) {
        dispatcher.dispatchEvent(LoadedDataEventImpl(PlayerEventTypes.LOADEDDATA, Date(), currentTime))
    }
    if (seeking && prevSeeking.not()) {
        dispatcher.dispatchEvent(SeekingEvent(Date(), currentTime))
    } else if (seeking.not() && prevSeeking) {
        dispatcher.dispatchEvent(SeekedEvent(Date(), currentTime))
    }
    // A mute toggle also fires this event, though only the volume value is carried.
    if (volume != prevVolume || muted != prevMuted) {
        dispatcher.dispatchEvent(VolumeChangeEventImpl(Date(), currentTime, volume))
    }
    if (readyState >= ReadyState.HAVE_FUTURE_DATA) {
        dispatcher.dispatchEvent(CanPlayEventImpl(PlayerEventTypes.CANPLAY, Date(), currentTime))
    }
    if (readyState >= ReadyState.HAVE_ENOUGH_DATA) {
        dispatcher.dispatchEvent(CanPlayThroughEventImpl(PlayerEventTypes.CANPLAYTHROUGH, Date(), currentTime))
    }
    // Dispatched after the threshold events, so listeners see loadeddata or canplay before the
    // readystatechange that reached that level.
    if (readyState != prevReadyState) {
        dispatcher.dispatchEvent(ReadyStateChangeEventImpl(Date(), currentTime, readyState))
    }
    // Any non-null current error is reported as a MEDIA_LOAD_ERROR on every call, whatever the
    // snapshot held.
    if (error != null) {
        val mediaLoadError = ValsaFenException(ErrorCode.MEDIA_LOAD_ERROR, error)
        dispatcher.dispatchEvent(PlayerErrorEvent(Date(), mediaLoadError))
    }
}

/**
 * RoutingPlayer takes this from the old player before a swap, since the snapshot is the only
 * record of its values that applyPlayerState can compare against.
 */
internal fun capturePlayerState(player: ContentPlayer): PlayerState {
    return PlayerState(
            currentTime = player.currentTime,
            duration = player.duration,
            isEnded = player.isEnded,
            error = player.error,
            isMuted = player.isMuted,
            isPaused = player.isPaused,
            playbackRate = player.playbackRate,
            readyState = player.readyState,
            isSeeking = player.isSeeking,
            videoWidth = player.videoWidth,
            videoHeight = player.videoHeight,
            volume = player.volume
    )
}
