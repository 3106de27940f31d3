package com.valsafen.android.internal.cache

import android.content.Context
import java.io.File

/**
 * The directories of the cache, in the application's files directory.
 */
object CacheDirectoryProvider {
    /**
     * The directory of the tasks and of the legacy file cache; it ends with a separator, as the
     * file collections join paths onto it.
     */
    fun getCacheDirectory(context: Context): String = File(context.filesDir, "valsafen_cache").path + "/"

    /**
     * The directory of the Media3 download cache.
     */
    fun getMedia3CacheDirectory(context: Context): String = File(context.filesDir, "valsafen_media3_cache").path
}
