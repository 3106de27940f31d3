package com.valsafen.android.internal.hesp

import android.net.Uri
import java.net.URI
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * A quality of a [Track]. Its URLs fill the track's patterns and resolve them against the quality,
 * track, presentation and manifest base URLs, and lastly against the manifest URL.
 */
interface Quality {
    val id: String
    val activeSequenceNumber: Long
    val baseUrl: String?
    val segmentDuration: ScaledValue
    var parent: Track
    val framesPerSecond: Double

    /**
     * The initialization packet at [time]: `{qualityId}` and `{initId}` (the frame at [time], e.g.
     * 2 s at 25 fps gives 50) are filled in.
     */
    fun initializationUrl(time: Duration): Uri {
        val initId = (time.toDouble(DurationUnit.SECONDS) * framesPerSecond).toLong()
        return resolve(parent.initializationPattern.replace("{initId}", initId.toString()))
    }

    /**
     * The continuation packet [index]: `{qualityId}` and `{index}` are filled in.
     */
    fun continuationUrl(index: Long): Uri =
        resolve(parent.continuationPattern.replace("{index}", index.toString()))

    private fun resolve(path: String): Uri {
        val presentation = parent.parent
        val manifest = presentation.parent
        val url = listOfNotNull(manifest.contentBaseUrl, presentation.baseUrl, parent.baseUrl, baseUrl,
            path.replace("{qualityId}", id))
            .fold(URI(manifest.manifestUrl.toString())) { base, next -> base.resolve(next) }
        return Uri.parse(url.normalize().toString())
    }
}
