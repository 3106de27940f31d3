/*
 * Holds one EventType key per player event, each typed by its event interface, so
 * Player.addEventListener with PLAY accepts only a listener of PlayEvent. @JvmField makes each key
 * a static field for Java callers. EventType defines no equals, so a fresh EventType with the same
 * name is a different key.
 */
package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.EventType

/**
 * The types of the events a player dispatches.
 */
object PlayerEventTypes {
    @JvmField val PLAY = EventType<PlayEvent>("play")
    @JvmField val PLAYING = EventType<PlayingEvent>("playing")
    @JvmField val PAUSE = EventType<PauseEvent>("pause")
    @JvmField val WAITING = EventType<WaitingEvent>("waiting")
    @JvmField val TIMEUPDATE = EventType<TimeUpdateEvent>("timeupdate")
    @JvmField val SEEKING = EventType<SeekingEvent>("seeking")
    @JvmField val SEEKED = EventType<SeekedEvent>("seeked")
    @JvmField val PROGRESS = EventType<ProgressEvent>("progress")
    @JvmField val ENDED = EventType<EndedEvent>("ended")
    @JvmField val RATECHANGE = EventType<RateChangeEvent>("ratechange")
    @JvmField val CANPLAY = EventType<CanPlayEvent>("canplay")
    @JvmField val CANPLAYTHROUGH = EventType<CanPlayThroughEvent>("canplaythrough")
    @JvmField val LOADEDDATA = EventType<LoadedDataEvent>("loadeddata")
    @JvmField val LOADEDMETADATA = EventType<LoadedMetadataEvent>("loadedmetadata")
    @JvmField val LOADSTART = EventType<LoadStartEvent>("loadstart")
    /**
     * Carries the new ReadyState; LOADEDMETADATA, LOADEDDATA, CANPLAY and CANPLAYTHROUGH each mark
     * reaching one of its levels.
     */
    @JvmField val READYSTATECHANGE = EventType<ReadyStateChangeEvent>("readystatechange")
    @JvmField val RESIZE = EventType<ResizeEvent>("resize")
    @JvmField val VOLUMECHANGE = EventType<VolumeChangeEvent>("volumechange")
    @JvmField val DURATIONCHANGE = EventType<DurationChangeEvent>("durationchange")
    @JvmField val ENCRYPTED = EventType<EncryptedEvent>("encrypted")
    @JvmField val CONTENTPROTECTIONERROR = EventType<ContentProtectionErrorEvent>("contentprotectionerror")
    @JvmField val CONTENTPROTECTIONSUCCESS = EventType<ContentProtectionSuccessEvent>("contentprotectionsuccess")
    @JvmField val SOURCECHANGE = EventType<SourceChangeEvent>("sourcechange")
    @JvmField val CURRENTSOURCECHANGE = EventType<CurrentSourceChangeEvent>("currentsourcechange")
    /**
     * Shares the name "error" with ChromecastEventTypes.ERROR; the two stay separate keys because
     * EventType compares by identity.
     */
    @JvmField val ERROR = EventType<ErrorEvent>("error")
}
