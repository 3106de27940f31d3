/*
 * Helpers for the caching layer: they look up caching tasks by the URL of their first source, find
 * the first track format that carries DRM init data, and release offline licenses with a fallback.
 * Source matching looks only at the first entry of each task's source list. The license helpers
 * work with OfflineLicenseHelper: use runs a block and then releases the helper.
 */
package com.valsafen.android.internal.cache.media3

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.DownloadHelper
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskList

/**
 * Returns every task whose first source src equals src, in list order. A task with no sources
 * never matches, because firstOrNull yields null.
 */
internal fun CachingTaskList.filterBySource(src: String): List<CachingTask> {
    val list = ArrayList<CachingTask>()
    forEach {
        if (it.source.sources.firstOrNull()?.src == src) {
            list.add(it)
        }
    }
    return list
}

/**
 * Returns the first task that matches by the same rule as filterBySource, or null.
 */
internal fun CachingTaskList.findBySource(src: String): CachingTask? {
    forEach {
        if (it.source.sources.firstOrNull()?.src == src) {
            return it
        }
    }
    return null
}

@OptIn(UnstableApi::class)
internal fun getFirstFormatWithDrmInitData(helper: DownloadHelper): Format? {
    val periodCount = helper.periodCount
    for (periodIndex in 0 until periodCount) {
        val mappedTrackInfo = helper.getMappedTrackInfo(periodIndex)
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
            for (groupIndex in 0 until trackGroups.length) {
                val group = trackGroups[groupIndex]
                for (trackIndex in 0 until group.length) {
                    val format = group.getFormat(trackIndex)
                    if (format.drmInitData != null) {
                        return format
                    }
                }
            }
        }
    }
    return null
}

@OptIn(UnstableApi::class)
internal fun OfflineLicenseHelper.releaseOrRemoveLicense(keySetId: ByteArray) {
    try {
        releaseLicense(keySetId)
    } catch (e: DrmSession.DrmSessionException) {
        // Releasing failed, so the offline license is removed through a new media DRM instance instead
        val uuid = C.WIDEVINE_UUID
        val exoMediaDrm = FrameworkMediaDrm.DEFAULT_PROVIDER.acquireExoMediaDrm(uuid)
        try {
            exoMediaDrm.removeOfflineLicense(keySetId)
        } catch (ex: UnsupportedOperationException) {
            // Do nothing
        } finally {
            // Released in finally so the platform DRM instance is freed even when removal throws.
            exoMediaDrm.release()
        }
    }
}

/**
 * Inline, so block may return from the caller. release runs even when block throws, and the
 * block's result is passed through.
 */
internal inline fun <R> OfflineLicenseHelper.use(block: (OfflineLicenseHelper) -> R): R {
    try {
        return block(this)
    } finally {
        release()
    }
}
