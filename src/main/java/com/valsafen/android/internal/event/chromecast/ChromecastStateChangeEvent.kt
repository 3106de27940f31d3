/*
 * Chromecast event holding a PlayerCastState; the caller passes its EventType, and dispatchers
 * deliver it to the listeners registered for that type.
 */
package com.valsafen.android.internal.event.chromecast

import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.chromecast.StateChangeEvent
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class ChromecastStateChangeEvent(type: EventType<StateChangeEvent>, date: Date, val state: PlayerCastState) :
    BaseEvent<StateChangeEvent>(type, date), StateChangeEvent
