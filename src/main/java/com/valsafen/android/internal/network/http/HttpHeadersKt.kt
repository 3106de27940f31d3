/*
 * Converts header maps between the multi-value and single-value forms and defines constants shared
 * by the HTTP code.
 */
package com.valsafen.android.internal.network.http

import com.valsafen.android.internal.util.get
import java.util.LinkedHashMap

const val BUFFER_SIZE: Int = 64 * 1024

/**
 * Several values are joined with commas, for example Accept [a, b] becomes "a,b"; LinkedHashMap
 * keeps the original key order.
 */
fun Map<String, List<String>>.flattenHttpHeaders(): MutableMap<String, String> {
    val flattened = LinkedHashMap<String, String>(size)
    forEach { (key, value) ->
        flattened[key] = value.joinToString(",") // comma-delimited
    }
    return flattened
}

/**
 * Values are not split back on commas, so "a,b" becomes the one-element list ["a,b"].
 */
fun Map<String, String>.unflattenHttpHeaders(): Map<String, List<String>> {
    val unflattened = LinkedHashMap<String, List<String>>(size)
    forEach { (key, value) ->
        unflattened[key] = listOf(value)
    }
    return unflattened
}

internal fun Map<String, String>.isCompressed(): Boolean {
    // A missing Content-Encoding counts as uncompressed, and so does "identity" in any case; any
    // other value counts as compressed.
    return get("Content-Encoding", true)?.let { !it.equals("identity", ignoreCase = true) } ?: false
}

const val MAX_NUMBER_OF_REDIRECTIONS: Int = 20
