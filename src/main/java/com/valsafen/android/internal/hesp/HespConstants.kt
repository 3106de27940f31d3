/*
 * Interval at which the media source republishes its live timeline.
 */
package com.valsafen.android.internal.hesp

import kotlin.time.Duration.Companion.seconds

internal val MANIFEST_REFRESH_INTERVAL =
  1.seconds
