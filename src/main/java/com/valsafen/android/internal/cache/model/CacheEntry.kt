/*
 * Serializable base for cache records, each carrying a string key set once.
 */
package com.valsafen.android.internal.cache.model

import java.io.Serializable

abstract class CacheEntry(val key: String) : Serializable
{
    companion object
    {
        private const val serialVersionUID = 7529586141525903711L
    }
}
