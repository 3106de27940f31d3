package com.valsafen.android.api.event

import java.util.Date

/**
 * An event of type [E], dispatched at [date].
 */
interface Event<E> {
    val type: EventType<E>
    val date: Date
}
