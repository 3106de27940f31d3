package com.valsafen.android.internal.network.http

import a5.C_2
import com.valsafen.android.internal.util.get
import java.util.LinkedHashMap

const val BUFFER_SIZE: Int = 64 * 1024

fun flattenHttpHeaders(headersWithLists: Map<String, List<String>>): Map<String, String> {
    // LinkedHashMap keeps the headers in their input order.
    val flattened = LinkedHashMap<String, String>(headersWithLists.size)
    // Several values for one name are joined, so ["a", "b"] becomes "a,b".
    headersWithLists.forEach { (key, value) ->
        flattened[key] = value.joinToString(",") // comma-delimited
    }
    return flattened
}

fun unflattenHttpHeaders(headers: Map<String, String>): Map<String, List<String>> {
    val unflattened = LinkedHashMap<String, List<String>>(headers.size)
    headers.forEach { (key, value) ->
        unflattened[key] = C_2.I(value)
    }
    return unflattened
}

internal fun isCompressed(headers: Map<String, String>): Boolean {
    // A missing header, or a value of "identity" in any case, counts as not compressed.
    return headers.get("Content-Encoding", true)?.let { !it.equals("identity", ignoreCase = true) } ?: false
}

const val MAX_NUMBER_OF_REDIRECTIONS: Int = 20
