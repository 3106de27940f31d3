package com.valsafen.android.api.cache

import com.valsafen.android.api.error.ErrorCode

/**
 * Why a caching task failed.
 */
class CachingTaskError @JvmOverloads constructor(
    val code: ErrorCode,
    val description: String,
    cause: Throwable? = null
) : Exception(description, cause)
