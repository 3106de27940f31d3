/*
 * Serializable record of a cached source: id, source description, caching parameters and progress;
 * each nested type must also be serializable for writing to succeed.
 */
package com.valsafen.android.internal.cache.model

import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.cache.CacheProgress

class SourceEntry(
    key: String,
    val id: String,
    val sourceDescription: SourceDescription,
    val parameters: CachingParameters,
    val progress: CacheProgress) : CacheEntry(key)
{
    companion object {
        private const val serialVersionUID = 8397427865865237959L
    }
}
