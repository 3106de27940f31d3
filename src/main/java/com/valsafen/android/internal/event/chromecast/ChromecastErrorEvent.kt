/*
 * Chromecast error event holding a CastError; the caller passes its EventType, which the
 * dispatcher uses to choose listeners.
 */
package com.valsafen.android.internal.event.chromecast

import com.valsafen.android.api.cast.chromecast.CastError
import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.chromecast.ErrorEvent
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class ChromecastErrorEvent(type: EventType<ErrorEvent>, date: Date, val error: CastError) :
    BaseEvent<ErrorEvent>(type, date), ErrorEvent
