package com.valsafen.android.api.cache

enum class CachingTaskStatus {
    /** Not caching: not started yet, or paused. */
    IDLE,
    LOADING,
    /** The requested amount is cached. */
    DONE,
    ERROR,
    /** The cached data was removed, for example because the task expired. */
    EVICTED
}
