package com.valsafen.android.internal.drm

import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import com.valsafen.android.api.cache.Cache
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.internal.cache.CacheRepository
import com.valsafen.android.internal.cache.media3.filterBySource
import com.valsafen.android.internal.cache.media3.releaseOrRemoveLicense
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationInitProvider
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.media3.TypedSourceBundle

/**
 * Constructs DrmSessionManagers using the MediaItem's custom properties to build the DRM configuration.
 *
 * @param network Used for DRM API calls initiated by the ValsaFen Media3 player
 * @param cache When provided, it's used to obtain the offline keySetIds for media data that has been downloaded for offline playback.
 */
internal class DrmSessionHelper(
    private val network: NetworkClient,
    private val cache: Cache?,
    private val contentProtectionIntegrationInitProvider: ContentProtectionIntegrationInitProvider,
) : DrmSessionManagerProvider {

    /**
     * This caches the last built manager with the configuration and key set id it came from, so
     * repeated calls for the same source reuse one session.
     */
    private var manager: DrmSessionManager? = null
    private var drmConfiguration: DRMConfiguration? = null
    private var offlineKeySetId: ByteArray? = null

    override fun get(mediaItem: MediaItem): DrmSessionManager {
        // A media item without the source bundle throws IllegalStateException.
        val source = mediaItem.mediaMetadata.extras ?: let {
            error("Required value was null.")
        }

        val typedSourceBundle = TypedSourceBundle.fromBundle(source)
        // Without a DRM configuration the cached manager and its state stay untouched.
        val drmConfiguration = typedSourceBundle.typedSource.drm // typedSource.drm
            ?: return DrmSessionManager.DRM_UNSUPPORTED // No custom drm, no drm.
        val offlineKeySetId = cache.getOfflineKeySetIdForSource(typedSourceBundle.typedSource) // might be null

        // Reuse DRM session
        manager?.let {
            // Reuse needs an equal configuration and key set id bytes equal by content. Two null
            // ids count as equal.
            if (drmConfiguration == this.drmConfiguration && offlineKeySetId contentEquals this.offlineKeySetId) {
                return it
            }
        }

        // Create new DRM session
        val newSession = build(drmConfiguration, offlineKeySetId)
        // Cached state is replaced only after build returns, so a throwing build leaves the
        // previous manager in place.
        this.drmConfiguration = drmConfiguration
        this.offlineKeySetId = offlineKeySetId
        this.manager = newSession

        return newSession
    }

    /**
     * Constructs a DRM session manager using the cross-platform [drmConfiguration]. Optionally loads
     * an [offlineLicenseKeySetId] in this DRM session if this helper was created with a [cache].
     */
    fun build(drmConfiguration: DRMConfiguration, offlineLicenseKeySetId: ByteArray? = null): DefaultDrmSessionManager {
        // Create media3 DRM session
        val mediaDrmCallback = ExoMediaDrmCallback(network, drmConfiguration, contentProtectionIntegrationInitProvider)
        // The scheme can be Widevine even when Widevine isn't configured; see
        // findSupportedScheme's fallback.
        val (scheme, keySystemConfiguration) = findSupportedScheme(drmConfiguration)
        val sessionManager = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(scheme, KeySystemMediaDrmProvider(keySystemConfiguration))
            .setKeyRequestParameters(HashMap<String, String>())
            .setMultiSession(false)
            .setUseDrmSessionsForClearContent()
            .setPlayClearSamplesWithoutKeys(true)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())
            .build(mediaDrmCallback)
        // Playback mode, with the offline license when there is one
        sessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, offlineLicenseKeySetId)

        return sessionManager
    }

    /**
     * Returns the key set id of a newly downloaded offline license for [fmt], after any stored
     * [offlineKeySetId] has been released first.
     */
    fun downloadOfflineLicense(
        drmConfiguration: DRMConfiguration,
        fmt: Format,
        offlineKeySetId: ByteArray?,
    ): ByteArray {
        val defaultDrmSessionManager = build(drmConfiguration)
        val offlineLicenseHelper = OfflineLicenseHelper(defaultDrmSessionManager, DrmSessionEventListener.EventDispatcher())
        try {
            // Release previously raised license if the value was provided
            offlineKeySetId?.let {
                offlineLicenseHelper.releaseOrRemoveLicense(it)
            }

            return offlineLicenseHelper.downloadLicense(fmt)
        } finally {
            // Runs even when the release or the request throws, so the helper's thread is always
            // quit.
            offlineLicenseHelper.release()
        }
    }

    companion object {
        /**
         * A null cache, or no cached task for this source URL, means no offline key set id.
         */
        private fun Cache?.getOfflineKeySetIdForSource(source: TypedSource): ByteArray? {
            if (this == null) {
                return null
            }

            val sourceTasks = this.tasks.filterBySource(source.src)
            if (sourceTasks.isEmpty()) {
                return null
            }

            // A missing repository instance throws IllegalStateException.
            val cacheRepository = CacheRepository.getInstance()
                ?: error("Required value was null.")
            // Tasks are tried in order and the first non-null key set id wins. If tasks exist but
            // none yields one, such as a download still in progress, there is no id either.
            return sourceTasks.asSequence()
                .filter(cacheRepository::hasDrmInfo)
                .flatMap(cacheRepository::getTaskDrmData)
                .firstNotNullOfOrNull(cacheRepository::getOfflineKeySetId)
        }
    }
}

private fun CacheRepository.hasDrmInfo(task: CachingTask) = hasDrmInfo(task.id)
private fun CacheRepository.getTaskDrmData(task: CachingTask) = getTaskDrmData(task.id)
