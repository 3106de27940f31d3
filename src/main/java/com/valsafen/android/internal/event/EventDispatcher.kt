package com.valsafen.android.internal.event

import android.os.Handler
import android.os.Looper
import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.EventType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps listeners per event type, plus listeners of every event. dispatchEventSync calls them at
 * once, in the order they were added; dispatchEvent posts the same call to the main thread.
 */
open class EventDispatcher<E> : EventDispatcherWithAll<E> {

    private val listeners = ConcurrentHashMap<EventType<*>, CopyOnWriteArrayList<EventListener<*>>>()
    private val allListeners = CopyOnWriteArrayList<EventListener<in E>>()

    override fun <T : E> addEventListener(type: EventType<T>, listener: EventListener<in T>) {
        listeners.getOrPut(type) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    override fun <T : E> removeEventListener(type: EventType<T>, listener: EventListener<in T>) {
        listeners[type]?.remove(listener)
    }

    override fun addAllEventListener(listener: EventListener<in E>) {
        allListeners.addIfAbsent(listener)
    }

    override fun removeAllEventListener(listener: EventListener<in E>) {
        allListeners.remove(listener)
    }

    fun removeAllEventListeners() {
        listeners.clear()
        allListeners.clear()
    }

    open fun dispatchEvent(event: E) {
        mainHandler.post { dispatchEventSync(event) }
    }

    @Suppress("UNCHECKED_CAST")
    open fun dispatchEventSync(event: E) {
        listeners[(event as Event<*>).type]?.forEach {
            (it as EventListener<E>).handleEvent(event)
        }
        allListeners.forEach { it.handleEvent(event) }
    }

    private companion object {
        val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    }
}

/**
 * The same dispatcher under the name part of the player uses.
 */
typealias EventDispatcherImpl<E> = EventDispatcher<E>
