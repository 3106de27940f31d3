/*
 * Holds a HESP manifest decoded from JSON by kotlinx.serialization, including its presentations
 * and which one is active. manifestUrl is not in the JSON; HespManifestParser sets it after
 * decoding, and reading it earlier throws because it is lateinit.
 */
package com.valsafen.android.internal.hesp

import android.net.Uri
import androidx.media3.common.util.Util
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Serializable
data class HespManifest(
    val availabilityDuration: ScaledValue,
    val creationDate: String,
    val fallbackPollRate: Int,
    val manifestVersion: String,
    val streamType: String,
    val presentations: List<Presentation>,
    val activePresentation: String,
    val contentBaseUrl: String? = null,
    val timeSource: TimeSource
) {
    @Transient
    lateinit var manifestUrl: Uri

    fun creationDateAsDate(): Date = Date(Util.parseXsDateTime(creationDate))

    /**
     * The !! throws NullPointerException when no presentation's id equals activePresentation; if
     * several match, the first in list order wins.
     */
    fun fullActivePresentation() = presentations.firstOrNull { activePresentation == it.id }!!
}
