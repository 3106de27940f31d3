package com.valsafen.android.internal.util

/**
 * Map lookups by a string key that may ignore case, as HTTP header names do.
 */
object MapUtils {

    @JvmStatic
    fun <V> containsKey(map: Map<String, V>, key: String, ignoreCase: Boolean): Boolean =
        map.keys.any { it.equals(key, ignoreCase) }

    /**
     * Removes every key that matches and returns the value of the last one removed.
     */
    @JvmStatic
    fun <V> remove(map: MutableMap<String, V>, key: String, ignoreCase: Boolean): V? {
        var removed: V? = null
        val iterator = map.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key.equals(key, ignoreCase)) {
                removed = entry.value
                iterator.remove()
            }
        }
        return removed
    }
}

fun <V> Map<String, V>.get(key: String, ignoreCase: Boolean): V? =
    entries.firstOrNull { it.key.equals(key, ignoreCase) }?.value

fun <V> Map<String, V>.containsKey(key: String, ignoreCase: Boolean): Boolean =
    MapUtils.containsKey(this, key, ignoreCase)

fun <V> MutableMap<String, V>.remove(key: String, ignoreCase: Boolean): V? =
    MapUtils.remove(this, key, ignoreCase)
