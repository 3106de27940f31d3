package com.valsafen.android.api.event

/**
 * Dispatches events of type [E]; a listener hears only the type it was added for.
 */
interface EventDispatcher<E> {
    fun <T : E> addEventListener(type: EventType<T>, listener: EventListener<in T>)

    fun <T : E> removeEventListener(type: EventType<T>, listener: EventListener<in T>)
}
