package com.valsafen.android.internal.util

/**
 * A test on one value, such as a cache entry filter.
 */
fun interface Condition<E> {
    fun check(value: E): Boolean
}
