package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

/**
 * Base of the events a player dispatches.
 */
abstract class PlayerEventBase<E>(type: EventType<E>, date: Date) : BaseEvent<E>(type, date)
