package com.valsafen.android.api.cache

/**
 * How a task's data is stored: in the Media3 download cache, or in the files of the earlier,
 * legacy storage, which are removed when such a task is resumed.
 */
enum class CacheStorageType {
    MEDIA3,
    LEGACY
}
