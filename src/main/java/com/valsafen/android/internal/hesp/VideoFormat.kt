package com.valsafen.android.internal.hesp

import androidx.media3.common.Format

private const val MAX_RETRIES = 6

/**
 * False when n is null; true if n contains "video" anywhere.
 */
val Format.isVideo: Boolean get() = n?.contains("video") ?: false
