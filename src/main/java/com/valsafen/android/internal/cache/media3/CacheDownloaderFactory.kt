package com.valsafen.android.internal.cache.media3

import androidx.media3.common.A_2
import androidx.media3.common.B_2
import androidx.media3.common.F_2
import androidx.media3.common.I_2
import androidx.media3.common.z_2
import c0.D_2
import f3.c0_2
import java.util.Collections
import java.util.concurrent.Executor

/**
 * Creates cache downloaders for download requests.
 */
class CacheDownloaderFactory(
    private val cacheDataSourceFactory: g0.e_2,
    private val executor: Executor,
) {
    /**
     * Built on first use and then reused, so each DASH or HLS request overwrites this shared
     * factory's d and e fields before its downloader is built from them.
     */
    private val dashDownloaderFactory by lazy { createDashFactory(this) }
    private val hlsDownloaderFactory by lazy { createHlsFactory(this) }

    fun createDownloader(request: v0.o_2): v0.p_2 {
        // The type code from the request's s and t picks the branch below. Only codes 0, 2 and 4
        // produce a downloader.
        val type = D_2.G(request.s, request.t)
        when (type) {
            // DASH
            0 -> {
                // With no z on the request, d falls back to 0 and e to TIME_UNSET.
                dashDownloaderFactory.d = request.z?.r ?: 0
                dashDownloaderFactory.e = request.z?.s ?: TIME_UNSET
                val mediaItem = request.toMediaItem(true)
                return n0.c_2(
                    mediaItem,
                    dashDownloaderFactory.b,
                    dashDownloaderFactory.a,
                    dashDownloaderFactory.c,
                    dashDownloaderFactory.d,
                    dashDownloaderFactory.e,
                )
            }

            // HLS
            2 -> {
                hlsDownloaderFactory.d = request.z?.r ?: 0
                hlsDownloaderFactory.e = request.z?.s ?: TIME_UNSET
                val mediaItem = request.toMediaItem(true)
                return q0.b_2(
                    mediaItem,
                    hlsDownloaderFactory.b,
                    hlsDownloaderFactory.a,
                    hlsDownloaderFactory.c,
                    hlsDownloaderFactory.d,
                    hlsDownloaderFactory.e,
                )
            }

            // Progressive
            4 -> {
                // With no y range, the progressive downloader starts at 0 with length -1.
                val range = request.y
                return v0.t_2(
                    request.toMediaItem(false),
                    cacheDataSourceFactory,
                    executor,
                    range?.r ?: 0L,
                    range?.s ?: -1L,
                )
            }

            else -> {
                // Any other type code fails here and no downloader is returned.
                throw IllegalArgumentException("Unsupported type: $type")
            }
        }
    }

    private companion object {
        // Marker for an unset time or duration
        private const val TIME_UNSET = -9223372036854775807L

        /**
         * Both multi-segment factories use the cache data source factory and executor given to
         * this class.
         */
        private fun createHlsFactory(factory: CacheDownloaderFactory): q0.a_2 =
            q0.a_2(factory.cacheDataSourceFactory)
                .apply { c = factory.executor }

        private fun createDashFactory(factory: CacheDownloaderFactory): n0.b_2 =
            n0.b_2(factory.cacheDataSourceFactory)
                .apply { c = factory.executor }

        /**
         * Builds the media item for a request. With a null uri s, the item has no local
         * configuration, so stream keys and w are dropped.
         */
        private fun v0.o_2.toMediaItem(multiSegment: Boolean): F_2 {
            val clippingBuilder = androidx.media3.common.u_2()
            val drmBuilder = C1.b_2()
            var streamKeys: List<*> = Collections.EMPTY_LIST
            val subtitleConfigurations = c0_2.v
            val liveBuilder = androidx.media3.common.y_2()
            val requestMetadata = B_2.d
            val uri = s
            // Stream keys are only applied to multi-segment (DASH/HLS) requests
            if (multiSegment) {
                val keys = u
                if (keys != null && !keys.isEmpty()) {
                    // The keys are copied into a new list before wrapping, so later changes to u
                    // do not reach the media item.
                    streamKeys = Collections.unmodifiableList(ArrayList(keys))
                }
            }
            c0.d_2.g(drmBuilder.e == null || drmBuilder.d != null)
            val localConfiguration = if (uri != null) {
                A_2(
                    uri,
                    null,
                    if (drmBuilder.d != null) androidx.media3.common.x_2(drmBuilder) else null,
                    null,
                    streamKeys,
                    w,
                    subtitleConfigurations,
                    TIME_UNSET,
                )
            } else {
                null
            }
            val mediaItem = F_2(
                "",
                androidx.media3.common.w_2(clippingBuilder),
                localConfiguration,
                z_2(liveBuilder),
                I_2.K,
                requestMetadata,
            )
            return mediaItem
        }
    }
}
