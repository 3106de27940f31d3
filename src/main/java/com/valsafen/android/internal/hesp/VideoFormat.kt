package com.valsafen.android.internal.hesp

import androidx.media3.common.Format

private const val MAX_RETRIES = 6

/**
 * False when containerMimeType is null; true if it contains "video" anywhere.
 */
val Format.isVideo: Boolean get() = containerMimeType?.contains("video") ?: false
