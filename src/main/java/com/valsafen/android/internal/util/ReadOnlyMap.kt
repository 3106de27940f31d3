package com.valsafen.android.internal.util

/**
 * Map data handed out read-only; Gson reads and writes it as a plain JSON object.
 */
open class ReadOnlyMap<K, V>(val data: Map<K, V>)
