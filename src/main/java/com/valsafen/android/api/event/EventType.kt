package com.valsafen.android.api.event

/**
 * The key under which events of type [E] are dispatched. Each constant is one instance, so types
 * compare by identity.
 */
class EventType<out E>(val name: String) {
    override fun toString(): String = name
}
