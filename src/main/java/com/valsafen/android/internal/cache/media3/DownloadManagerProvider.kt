/*
 * Keeps single shared instances of the media3 database provider, download index, cache and
 * download manager, and creates each one the first time it is asked for. The database provider is
 * built first because both the index and the SimpleCache are built on it. The cache lives in the
 * media3 directory that CacheDirectoryProvider returns. The download manager is built from the
 * same cache, key factory and index, so downloads and playback data sources read and write the
 * same cache entries. Once an instance exists, the Context or NetworkClient passed on later calls
 * does not change it.
 */
package com.valsafen.android.internal.cache.media3

import android.content.Context
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.WritableDownloadIndex
import com.valsafen.android.internal.cache.CacheDirectoryProvider
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.media3.NetworkHttpDataSource
import java.io.File

class DownloadManagerProvider {
    companion object {
        private var databaseProvider: DatabaseProvider? = null

        /**
         * Synchronized so that concurrent first calls share one StandaloneDatabaseProvider; the
         * context from the first call is the one kept.
         */
        @Synchronized
        private fun getDatabaseProvider(context: Context): DatabaseProvider {
            val initializedDatabaseProvider = this.databaseProvider
            return if (initializedDatabaseProvider == null) {
                val databaseProvider = StandaloneDatabaseProvider(context)
                this.databaseProvider = databaseProvider
                return databaseProvider
            } else {
                initializedDatabaseProvider
            }
        }

        private var downloadIndex: WritableDownloadIndex? = null

        @Synchronized
        internal fun getDownloadIndex(context: Context): WritableDownloadIndex {
            val initializedDownloadIndex = this.downloadIndex
            return if (initializedDownloadIndex == null) {
                // The index reuses the shared database provider, so download records and cache
                // metadata are stored in the same database.
                val downloadIndex = DefaultDownloadIndex(getDatabaseProvider(context))
                this.downloadIndex = downloadIndex
                return downloadIndex
            } else {
                initializedDownloadIndex
            }
        }

        private var cache: Cache? = null

        /**
         * SimpleCache allows only one instance per directory, so it is created once and reused.
         * NoOpCacheEvictor means cached media is never removed to stay under a size limit.
         */
        @Synchronized
        fun getCache(context: Context): Cache {
            val initializedCache = this.cache
            return if (initializedCache == null) {
                val cache = SimpleCache(File(CacheDirectoryProvider.getMedia3CacheDirectory(context)), NoOpCacheEvictor(),
                    getDatabaseProvider(context)
                )
                this.cache = cache
                return cache
            } else {
                initializedCache
            }
        }

        private var cacheDataSourceFactory: CacheDataSource.Factory? = null

        /**
         * Builds a new factory on every call, wired to the shared cache, the default key factory
         * and an upstream source that fetches through the given NetworkClient. It uses the same
         * key factory as the download manager, so playback finds the segments that were
         * downloaded.
         */
        fun getCacheDataSourceFactory(context: Context, network: NetworkClient): CacheDataSource.Factory {
            val newCacheDataSourceFactory = CacheDataSource.Factory()
            newCacheDataSourceFactory.setCache(getCache(context))
            newCacheDataSourceFactory.setCacheKeyFactory(getCacheKeyFactory())
            newCacheDataSourceFactory.setUpstreamDataSourceFactory(
                NetworkHttpDataSource.NetworkHttpDataSourceFactory(network))
            return newCacheDataSourceFactory
        }

        private val cacheKeyFactory = CacheKeyFactory.DEFAULT

        fun getCacheKeyFactory(): CacheKeyFactory {
            return cacheKeyFactory
        }

        private var downloadManager: ExoDownloadManager? = null

        /**
         * Built once; later calls return the same manager even when they pass another context or
         * network client.
         */
        @Synchronized
        fun getDownloadManager(context: Context, network: NetworkClient): ExoDownloadManager {
            val downloadManager = this.downloadManager
            if (downloadManager == null) {
                this.downloadManager = ExoDownloadManager(context, network, getCache(context), getCacheKeyFactory(), getDownloadIndex(context))
            }
            return this.downloadManager!!
        }
    }
}
