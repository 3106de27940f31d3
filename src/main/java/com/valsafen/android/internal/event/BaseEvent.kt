/*
 * Base that stores the event type and date each Event implementation exposes.
 */
package com.valsafen.android.internal.event

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.EventType
import java.util.Date

abstract class BaseEvent<E>(override val type: EventType<E>, override val date: Date) : Event<E>
