package com.valsafen.android.internal.cache.media3

import androidx.media3.common.C.TIME_UNSET
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.Downloader
import androidx.media3.exoplayer.offline.DownloaderFactory
import androidx.media3.exoplayer.offline.ProgressiveDownloader
import java.util.concurrent.Executor

/**
 * Creates cache downloaders for download requests.
 */
class CacheDownloaderFactory(
    private val cacheDataSourceFactory: CacheDataSource.Factory,
    private val executor: Executor,
) : DownloaderFactory {
    /**
     * Built on first use and then reused, so each DASH or HLS request sets the start position and
     * duration of this shared factory before its downloader is built from it.
     */
    private val dashDownloaderFactory by lazy { createDashFactory(this) }
    private val hlsDownloaderFactory by lazy { createHlsFactory(this) }

    override fun createDownloader(request: DownloadRequest): Downloader {
        // The content type from the request's uri and mime type picks the branch below. Only codes
        // 0, 2 and 4 produce a downloader.
        val type = Util.inferContentTypeForUriAndMimeType(request.uri, request.mimeType)
        when (type) {
            // DASH
            0 -> {
                // With no time range on the request, the start falls back to 0 and the duration to
                // TIME_UNSET.
                dashDownloaderFactory.setStartPositionUs(request.timeRange?.startPositionUs ?: 0)
                dashDownloaderFactory.setDurationUs(request.timeRange?.durationUs ?: TIME_UNSET)
                val mediaItem = request.toMediaItem(true)
                return dashDownloaderFactory.create(mediaItem)
            }

            // HLS
            2 -> {
                hlsDownloaderFactory.setStartPositionUs(request.timeRange?.startPositionUs ?: 0)
                hlsDownloaderFactory.setDurationUs(request.timeRange?.durationUs ?: TIME_UNSET)
                val mediaItem = request.toMediaItem(true)
                return hlsDownloaderFactory.create(mediaItem)
            }

            // Progressive
            4 -> {
                // With no byte range, the progressive downloader starts at 0 with length -1.
                val range = request.byteRange
                return ProgressiveDownloader(
                    request.toMediaItem(false),
                    cacheDataSourceFactory,
                    executor,
                    range?.offset ?: 0L,
                    range?.length ?: -1L,
                )
            }

            else -> {
                // Any other type code fails here and no downloader is returned.
                throw IllegalArgumentException("Unsupported type: $type")
            }
        }
    }

    private companion object {
        /**
         * Both multi-segment factories use the cache data source factory and executor given to
         * this class.
         */
        private fun createHlsFactory(factory: CacheDownloaderFactory): HlsDownloader.Factory =
            HlsDownloader.Factory(factory.cacheDataSourceFactory)
                .apply { setExecutor(factory.executor) }

        private fun createDashFactory(factory: CacheDownloaderFactory): DashDownloader.Factory =
            DashDownloader.Factory(factory.cacheDataSourceFactory)
                .apply { setExecutor(factory.executor) }

        /**
         * Builds the media item for a request. With a null uri, the item has no local
         * configuration, so stream keys and the custom cache key are dropped.
         */
        private fun DownloadRequest.toMediaItem(multiSegment: Boolean): MediaItem {
            val builder = MediaItem.Builder().setUri(uri).setCustomCacheKey(customCacheKey)
            // Stream keys are only applied to multi-segment (DASH/HLS) requests
            if (multiSegment) {
                builder.setStreamKeys(streamKeys)
            }
            val mediaItem = builder.build()
            return mediaItem
        }
    }
}
