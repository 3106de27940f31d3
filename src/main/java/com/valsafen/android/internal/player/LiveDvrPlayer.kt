/*
 * Joins a live stream and a DVR (time-shifted) stream into one player that reports absolute times
 * in seconds since the epoch. setSource gives the first live-type entry to livePlayer and the
 * first HLS/HLSX/DASH entry to dvrPlayer, then starts on the live side. switchToPlayer hands the
 * surface, aspect ratio, volume, mute and paused state from the active player to the other.
 * Seeking to positive infinity goes live, and any other time goes to the DVR side as a program
 * date. Time ranges and forwarded events are rewritten onto the absolute timeline, and destroy
 * finishes by destroying the player that is not routed.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.ProgressEvent
import com.valsafen.android.api.event.player.RateChangeEvent
import com.valsafen.android.api.event.player.ReadyStateChangeEvent
import com.valsafen.android.api.event.player.ResizeEvent
import com.valsafen.android.api.event.player.VolumeChangeEvent
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.event.player.CanPlayEventImpl
import com.valsafen.android.internal.event.player.CanPlayThroughEventImpl
import com.valsafen.android.internal.event.player.EndedEvent
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.event.player.LoadedDataEventImpl
import com.valsafen.android.internal.event.player.LoadedMetadataEventImpl
import com.valsafen.android.internal.event.player.PauseEvent
import com.valsafen.android.internal.event.player.PlayEvent
import com.valsafen.android.internal.event.player.PlayingEvent
import com.valsafen.android.internal.event.player.ProgressEventImpl
import com.valsafen.android.internal.event.player.RateChangeEventImpl
import com.valsafen.android.internal.event.player.ReadyStateChangeEventImpl
import com.valsafen.android.internal.event.player.ResizeEventImpl
import com.valsafen.android.internal.event.player.SeekedEvent
import com.valsafen.android.internal.event.player.SeekingEvent
import com.valsafen.android.internal.event.player.TimeUpdateEvent
import com.valsafen.android.internal.event.player.VolumeChangeEventImpl
import com.valsafen.android.internal.event.player.WaitingEvent
import com.valsafen.android.internal.timerange.InternalTimeRanges
import com.valsafen.android.internal.timerange.TimeRange
import com.valsafen.android.internal.timerange.toInternal
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.SourceTypeGuesser
import com.valsafen.android.api.event.player.PlayerEvent

import java.util.Date
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Routing starts on livePlayer.
 */
class LiveDvrPlayer(private val livePlayer: ContentPlayer, private val dvrPlayer: ContentPlayer) :
    RoutingPlayer(livePlayer) {

    fun switchToPlayer(newPlayer: ContentPlayer) {
        // Switching to the already routed player is a no-op, so repeated live seeks do not pause
        // and replay it.
        if (newPlayer === player) return

        val oldPlayer = player
        val backingSurface = oldPlayer.surface
        val oldAspectRatio = oldPlayer.aspectRatio

        // Mute and volume are copied before the swap, so the listener hears no jump in level.
        newPlayer.isMuted = oldPlayer.isMuted
        newPlayer.volume = oldPlayer.volume

        // now sync player states:
        if (oldPlayer.isPaused) {
            newPlayer.pause()
        } else {
            oldPlayer.pause()
            newPlayer.play()
        }

        // detach old player & swap in the new player:
        oldPlayer.surface = null
        swapPlayer(newPlayer)

        newPlayer.surface = backingSurface
        newPlayer.aspectRatio = oldAspectRatio

        // The inactive player stays muted; its own mute setting was already copied onto newPlayer
        // above.
        oldPlayer.isMuted = true
    }

    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void?>?) {
        super.destroy(detachOnly, DetachDestroyCallback(detachOnly, callback, this))
    }

    /**
     * The program date in milliseconds is converted to seconds, e.g. 90,500 ms becomes 90.5.
     */
    override fun getCurrentTime(): Double {
        // Return absolute time here
        return (currentProgramDateTime).time.toDuration(DurationUnit.MILLISECONDS).toDouble(DurationUnit.SECONDS)
    }

    override fun setCurrentTime(currentTime: Double) {
        // Positive infinity is the request for the live edge, which is passed on unchanged to
        // livePlayer.
        if (currentTime == Double.POSITIVE_INFINITY) {
            switchToPlayer(livePlayer)
            player.currentTime = currentTime
        } else {
            // The target is clamped into the current seekable ranges, which getSeekable reports in
            // absolute seconds.
            val nearestSeekableTime = seekable.toInternal().clipToNearest(currentTime)

            switchToPlayer(dvrPlayer)
            // Seconds are truncated to whole milliseconds, e.g. 1234.5678 s gives Date(1234567).
            player.currentProgramDateTime = Date((nearestSeekableTime).toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
        }
    }

    override fun getCurrentProgramDateTime(): Date {
        // Falls back to the current time when the routed player has no program date, so the
        // absolute-time arithmetic here never sees null.
        return super.getCurrentProgramDateTime() ?: Date()
    }

    override fun getPlayed(): TimeRanges {
        // Live ranges are used without any shift.
        val liveRanges = livePlayer.played.toInternal()

        // DVR ranges are shifted to absolute time
        val dvrRanges = dvrPlayer.played.toInternal()
            .shift((dvrPlayer.currentProgramDateTime ?: Date()).time.toDuration(DurationUnit.MILLISECONDS).toDouble(DurationUnit.SECONDS) - dvrPlayer.currentTime)

        return liveRanges.union(dvrRanges)
    }

    override fun getSeekable(): TimeRanges {
        // On the DVR side, its own seekable window is mapped to absolute time with the same offset
        // used in getPlayed.
        if (player == dvrPlayer) {
            // Player is on dvr, this is active window
            return dvrPlayer.seekable.toInternal().shift((dvrPlayer.currentProgramDateTime ?: Date()).time.toDuration(DurationUnit.MILLISECONDS).toDouble(DurationUnit.SECONDS) - dvrPlayer.currentTime)
        }

        // While live, setSource's copy changed only the sources, so the live source still carries
        // the DVR settings.
        val dvr = player.source?.dvr
        return if (dvr != null) {
            val windowSize = dvr.windowSize
            val now = Date().time.toDuration(DurationUnit.MILLISECONDS).toDouble(DurationUnit.SECONDS)
            // The window ends at now and spans windowSize seconds: with now at 10000 and
            // windowSize 300, it is [9700, 10000].
            InternalTimeRanges(listOf(TimeRange(now - windowSize, now)))
        } else {
            InternalTimeRanges.empty()
        }
    }

    override fun getBuffered(): TimeRanges {
        // Buffered ranges of whichever player is routed are shifted by that player's program-date
        // offset.
        return player.buffered.toInternal().shift((player.currentProgramDateTime ?: Date()).time.toDuration(DurationUnit.MILLISECONDS).toDouble(DurationUnit.SECONDS) - player.currentTime)
    }

    /**
     * Each known event type is rebuilt with this player's absolute currentTime in place of the
     * source player's media time. Time updates also carry the program date. The casts assume the
     * event object matches its type, and other types pass through unchanged. The method always
     * reports the event as handled.
     */
    override fun handleForwardedPlayerEvent(event: PlayerEvent): Boolean {
        var newEvent: PlayerEvent = event
        if (event.type == PlayerEventTypes.PLAY) {
            newEvent = PlayEvent(event.date, currentTime)
        } else if (event.type == PlayerEventTypes.PLAYING) {
            newEvent = PlayingEvent(event.date, currentTime)
        } else if (event.type == PlayerEventTypes.PAUSE) {
            newEvent = PauseEvent(event.date, currentTime)
        } else if (event.type == PlayerEventTypes.WAITING) {
            newEvent = WaitingEvent(event.date, currentTime)
        } else if (event.type == PlayerEventTypes.TIMEUPDATE) {
            newEvent = TimeUpdateEvent(event.date, currentTime, currentProgramDateTime)
        } else if (event.type == PlayerEventTypes.SEEKED) {
            newEvent = SeekedEvent(event.date, currentTime)
        } else if (event.type == PlayerEventTypes.SEEKING) {
            newEvent = SeekingEvent(event.date, currentTime)
        } else if (event.type == PlayerEventTypes.PROGRESS) {
            newEvent = ProgressEventImpl((event as ProgressEvent).type, event.date, currentTime)
        } else if (event.type == PlayerEventTypes.ENDED) {
            newEvent = EndedEvent(event.date, currentTime)
        } else if (event.type == PlayerEventTypes.RATECHANGE) {
            newEvent = RateChangeEventImpl(event.date, currentTime, (event as RateChangeEvent).playbackRate)
        } else if (event.type == PlayerEventTypes.CANPLAY) {
            newEvent = CanPlayEventImpl(PlayerEventTypes.CANPLAY, event.date, currentTime)
        } else if (event.type == PlayerEventTypes.CANPLAYTHROUGH) {
            newEvent = CanPlayThroughEventImpl(PlayerEventTypes.CANPLAYTHROUGH, event.date, currentTime)
        } else if (event.type == PlayerEventTypes.LOADEDDATA) {
            newEvent = LoadedDataEventImpl(PlayerEventTypes.LOADEDDATA, event.date, currentTime)
        } else if (event.type == PlayerEventTypes.LOADEDMETADATA) {
            newEvent = LoadedMetadataEventImpl(PlayerEventTypes.LOADEDMETADATA, event.date, currentTime)
        } else if (event.type == PlayerEventTypes.READYSTATECHANGE) {
            newEvent = ReadyStateChangeEventImpl(event.date, currentTime, (event as ReadyStateChangeEvent).readyState)
        } else if (event.type == PlayerEventTypes.RESIZE) {
            newEvent = ResizeEventImpl(event.date, currentTime, (event as ResizeEvent).width, event.height)
        } else if (event.type == PlayerEventTypes.VOLUMECHANGE) {
            newEvent = VolumeChangeEventImpl(event.date, currentTime, (event as VolumeChangeEvent).volume)
        }

        dispatchEventSync(newEvent)
        return true
    }

    /**
     * A null source is ignored and the callback is not invoked. The live part is the first
     * MILLICAST, ZALVINIX or HESP entry. The DVR part is the first HLS, HLSX or DASH entry, with
     * the type guessed from the URL when unset. If either is missing, an error event is sent and
     * neither player is loaded.
     */
    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void?>?) {
        if (source == null) {
            return
        }

        val livePart = source.sources.firstOrNull() {
            it.type == SourceType.MILLICAST ||
                    it.type == SourceType.ZALVINIX ||
                    it.type == SourceType.HESP
        }
        if (livePart == null) {
            val error = ValsaFenException(ErrorCode.SOURCE_INVALID, "Invalid Sources Provided with DVR")
            dispatchEvent(PlayerErrorEvent(Date(), error))
            return
        }
        val dvrPart = source.sources.firstOrNull() {
            val guessed = it.type ?: SourceTypeGuesser.guessSourceTypeFromUrl(it.src)
            guessed == SourceType.HLS ||
                    guessed == SourceType.HLSX ||
                    guessed == SourceType.DASH
        }
        if (dvrPart == null) {
            val error = ValsaFenException(ErrorCode.SOURCE_INVALID, "Invalid Sources Provided with DVR")
            dispatchEvent(PlayerErrorEvent(Date(), error))
            return
        }
        // The DVR side is loaded first, with no callback, so only the live load reports back to
        // the caller.
        dvrPlayer.setSource(source.copy(sources = listOf(dvrPart)), config, null)
        // Each new source starts on the live side, even if a previous seek left the DVR side
        // active.
        switchToPlayer(livePlayer)

        super.setSource(source.copy(sources = listOf(livePart)), config, callback)
    }

    /**
     * Runs once the superclass destroy reports back. When only detaching, it just forwards the
     * result; otherwise it also destroys the player that is not routed.
     */
    private class DetachDestroyCallback(
        private val detachOnly: Boolean,
        private val callback: ResultCallback<Void?>?,
        private val liveDvrPlayer: LiveDvrPlayer
    ) : ResultCallback<Void?> {
        override fun onResult(result: Void?) {
            if (detachOnly) {
                callback?.onResult(null);
            } else {
                val player = liveDvrPlayer.player;
                val live = liveDvrPlayer.livePlayer;
                // The live and DVR players are compared by identity to pick whichever one is not
                // currently routed.
                val destroy = if (player === live) liveDvrPlayer.dvrPlayer else liveDvrPlayer.livePlayer;
                // The caller's callback goes to this second destroy, so it fires only after both
                // players have been handled.
                destroy.destroy(callback)
            }

        }
    }
}
