/*
 * Supplies CMCD request settings that allow every key, add no custom data and leave the requested
 * maximum throughput unset.
 */
package com.valsafen.android.internal.player.media3

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.CmcdConfiguration

import com.google.common.collect.ImmutableListMultimap

class CmcdRequestConfig : CmcdConfiguration.RequestConfig {
  override fun getRequestedMaximumThroughputKbps(throughputKbps: Int) = C.RATE_UNSET_INT
  override fun getCustomData(): ImmutableListMultimap<String, String> = ImmutableListMultimap.of()
  override fun isKeyAllowed(key: String) = true
}
