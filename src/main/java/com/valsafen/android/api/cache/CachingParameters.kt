package com.valsafen.android.api.cache

import java.io.Serializable
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * What a caching task stores.
 *
 * @property amount how much to cache: seconds ("300") or a percentage ("25%"); all by default.
 * @property bandwidth the bitrate of the video quality to cache, in bits per second; the quality
 * is chosen as for playback when it is [Long.MAX_VALUE] (the default).
 * @property expirationDate when the cached data is removed; 30 days after creation by default.
 */
data class CachingParameters @JvmOverloads constructor(
    val amount: String = "100%",
    val bandwidth: Long = Long.MAX_VALUE,
    val expirationDate: Date = Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)),
    val preferredTrackSelection: CachingPreferredTrackSelection = CachingPreferredTrackSelection(),
    val storageType: CacheStorageType = CacheStorageType.MEDIA3
) : Serializable
