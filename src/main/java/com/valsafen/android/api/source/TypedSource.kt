package com.valsafen.android.api.source

import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.ssai.SsaiDescription
import java.io.Serializable

/**
 * One stream of a [SourceDescription].
 *
 * @property type the format; guessed from [src] when null.
 * @property headers added to each request for this stream.
 * @property liveOffset the distance from the live point to play at, in seconds.
 * @property isHlsDateRange whether HLS EXT-X-DATERANGE tags are exposed as a metadata track.
 */
open class TypedSource @JvmOverloads constructor(
    val src: String = "",
    val type: SourceType? = null,
    val drm: DRMConfiguration? = null,
    val headers: Map<String, String>? = null,
    val liveOffset: Double? = null,
    val latencyConfiguration: LatencyConfiguration? = null,
    val cmcdTransmissionMode: CMCDTransmissionMode = CMCDTransmissionMode.DISABLED,
    val isHlsDateRange: Boolean = false,
    val ssai: SsaiDescription? = null
) : Serializable {
    override fun equals(other: Any?) = fieldsEqual(this, other)

    override fun hashCode() = fieldValues(this).hashCode()
}
