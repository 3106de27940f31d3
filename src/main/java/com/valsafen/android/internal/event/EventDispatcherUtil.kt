/*
 * Turns listener-based event dispatch into coroutine flows. The list-based eventFlow registers one
 * shared listener for every requested type when collection starts and removes it from each type
 * when collection ends. The vararg overload, nextEvent and nextEventIf all build on it, and the
 * two suspend functions return the first matching event, which ends collection.
 */
package com.valsafen.android.internal.event

import com.valsafen.android.api.event.Event
import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.EventType
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.channelFlow

fun <E : Event<*>> EventDispatcher<in E>.eventFlow(
  vararg eventType: EventType<E>
) = eventFlow(eventType.toList())

suspend fun <E : Event<*>> nextEvent(
  dispatcher: EventDispatcher<in E>,
  vararg eventType: EventType<E>
): E = dispatcher.eventFlow(*eventType).first()

suspend fun <E : Event<*>> nextEventIf(
  dispatcher: EventDispatcher<in E>,
  vararg eventType: EventType<E>,
  predicate: (E) -> Boolean
): E = dispatcher.eventFlow(*eventType).first { predicate(it) }

// Emits the dispatched events of the given types while the flow is collected.
fun <E : Event<*>> EventDispatcher<in E>.eventFlow(
  eventTypes: List<EventType<out E>>
): Flow<E> = channelFlow {
  val dispatcher = this@eventFlow

  val listener = EventListener<E> {
    sendEvent(it)
  }
  eventTypes.forEach {
    dispatcher.addEventListener(it, listener)
  }
  // Keeps the producer suspended so the listeners stay registered; the cleanup runs once the
  // collector cancels or stops, as first() does after one match.
  awaitClose {
    removeListeners(eventTypes, dispatcher, listener)
  }
}


private fun <E : Event<*>> removeListeners(
  eventTypes: List<EventType<out E>>,
  dispatcher: EventDispatcher<in E>,
  listener: EventListener<E>
) {
  eventTypes.forEach {
    dispatcher.removeEventListener(it, listener)
  }
}

private fun <E : Event<*>> ProducerScope<E>.sendEvent(
  event: E
) {
  // Blocks the dispatching thread while the channel buffer is full instead of dropping the event.
  trySendBlocking(event)
}

private const val TAG = "EventDispatcher"
