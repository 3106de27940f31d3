/*
 * A SourceCacher whose progress values are fixed constants, whose events listener is dropped, and
 * whose start, pause and renew do nothing. init stores the task id and source, which removeFiles
 * needs; calling it before init throws, as both are lateinit. removeFiles, and removeAll through
 * it, launches one IO coroutine that deletes the task's entries from five collections under the
 * cache directory. Its Factory accepts a task by storage type alone.
 */
package com.valsafen.android.internal.cache

import android.content.Context
import com.valsafen.android.api.cache.CacheStorageType
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.cache.model.collection.LicenseCollection
import com.valsafen.android.internal.cache.model.collection.ManifestCollection
import com.valsafen.android.internal.cache.model.collection.ProgressiveCollection
import com.valsafen.android.internal.cache.model.collection.SegmentCollection
import com.valsafen.android.internal.cache.model.collection.SegmentMetadataCollection
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.ContentPlayerType
import com.valsafen.android.internal.timerange.InternalTimeRanges
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The cacher of the legacy file cache. It no longer caches: a task of the legacy storage continues
 * with the Media3 cacher, and this one removes the files the task left in the legacy storage.
 */
internal class FileSourceCacher(context: Context) : SourceCacher {
    /**
     * The same directory CacheImpl keeps its task collection in.
     */
    private val cachePath = CacheDirectoryProvider.getCacheDirectory(context)
    private val manifests = ManifestCollection(cachePath)
    private val segments = SegmentCollection(cachePath)
    private val segmentsMetadata = SegmentMetadataCollection(cachePath)
    private val licenses = LicenseCollection(cachePath)
    private val progressive = ProgressiveCollection(cachePath)
    /**
     * Removal runs on the IO dispatcher, off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private lateinit var id: String
    private lateinit var source: SourceDescription

    /**
     * The same unknown markers as the CacheProgress defaults: -1 for duration and bytes, zero
     * cached.
     */
    override val duration = -1.0
    override val bytes = -1.0
    override val bytesCached = 0.0
    override val cached: TimeRanges = InternalTimeRanges.empty()
    override val secondsCached = 0.0
    override val percentageCached = 0.0

    /**
     * No events are ever reported, so the listener is not kept.
     */
    override fun setEventsListener(eventsListener: SourceCacher.EventsListener) {}

    override fun init(id: String, source: SourceDescription, parameters: CachingParameters) {
        this.id = id
        this.source = source
    }

    override fun start() {}

    override fun pause() {}

    /**
     * There is no download to stop, so this only removes files.
     */
    override fun removeAll() = removeFiles()

    /**
     * Removes the entries the task references, and the bytes of its progressive source.
     */
    override fun removeFiles() {
        // Entries reference tasks by arrays of ids. Segments are removed only when their
        // references equal exactly this one id, so a segment referencing ids "a" and "b" stays
        // when task "a" is removed.
        val references = arrayOf(id)
        scope.launch {
            manifests.filterByReferences(references).forEach { manifests.removeEntryWithKey(it.key) }
            segments.filter { it.references.contentEquals(references) }.forEach { segments.removeEntryWithKey(it.key) }
            segmentsMetadata.filterByReferences(references).forEach { segmentsMetadata.removeEntryWithKey(it.key) }
            licenses.filterByReferences(references).forEach { licenses.removeEntryWithKey(it.key) }
            // Progressive bytes are keyed by each typed source's URL.
            source.sources.forEach { progressive.removeWithKey(it.src) }
        }
    }

    override fun renew(drmConfiguration: DRMConfiguration?) {}

    /**
     * Chosen for tasks of the legacy storage.
     */
    object Factory : SourceCacherFactory {
        /**
         * The source is not looked at; only the storage type decides.
         */
        override fun canCacheSource(source: SourceDescription, parameters: CachingParameters): Boolean =
            parameters.storageType == CacheStorageType.LEGACY

        /**
         * Tasks of this storage belong to the MEDIA_PLAYER content player.
         */
        override fun getContentPlayerType(): ContentPlayerType = ContentPlayerType.MEDIA_PLAYER

        override fun createSourceCacher(context: Context, network: NetworkClient): SourceCacher = FileSourceCacher(context)
    }
}
