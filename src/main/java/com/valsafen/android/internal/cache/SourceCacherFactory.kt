/*
 * The registry asks each factory canCacheSource in order; the first that accepts makes the task's
 * cacher and names the content player type of that storage.
 */
package com.valsafen.android.internal.cache

import android.content.Context
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.ContentPlayerType

/**
 * Makes the source cachers of one kind of storage.
 */
interface SourceCacherFactory {
    fun canCacheSource(source: SourceDescription, parameters: CachingParameters): Boolean

    fun getContentPlayerType(): ContentPlayerType

    fun createSourceCacher(context: Context, network: NetworkClient): SourceCacher
}
