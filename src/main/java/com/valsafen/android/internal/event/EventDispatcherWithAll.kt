package com.valsafen.android.internal.event

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.EventListener

/**
 * A dispatcher that also takes listeners of every event it dispatches, as forwarding players do.
 */
interface EventDispatcherWithAll<E> : EventDispatcher<E> {
    fun addAllEventListener(listener: EventListener<in E>)

    fun removeAllEventListener(listener: EventListener<in E>)
}
