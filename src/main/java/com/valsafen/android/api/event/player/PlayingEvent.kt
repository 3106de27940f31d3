package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.Event

/**
 * Dispatched when playback starts or resumes.
 */
interface PlayingEvent : PlayerEvent, Event<PlayingEvent>
