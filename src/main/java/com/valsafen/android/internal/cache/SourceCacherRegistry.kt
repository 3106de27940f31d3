package com.valsafen.android.internal.cache

import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription

/**
 * The source cacher factories, asked in order.
 */
class SourceCacherRegistry(private val factories: List<SourceCacherFactory>) {
    /**
     * The first factory that can cache [source] with [parameters], or null.
     */
    fun getFactory(source: SourceDescription, parameters: CachingParameters): SourceCacherFactory? =
        factories.firstOrNull { it.canCacheSource(source, parameters) }
}
