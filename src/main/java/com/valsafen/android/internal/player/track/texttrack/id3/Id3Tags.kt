/*
 * Reports whether an ID3 identifier is one of five fixed four-letter codes.
 */
package com.valsafen.android.internal.player.track.texttrack.id3

internal fun isYospaceId3Id(id: String): Boolean {
    return when (id) {
        "YMID", "YTYP", "YDUR", "YSEQ", "YCSP" -> true
        else -> false
    }
}
