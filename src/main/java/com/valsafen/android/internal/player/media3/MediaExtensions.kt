/*
 * Kotlin extensions that adapt Media3 types to the player's own source and track types. Two
 * properties wrap Metadata and TrackGroup as lazily indexed read-only lists, while the others map
 * source and text track types to the MIME strings ExoPlayer expects, find list items by type and
 * pick an override's first format.
 */
package com.valsafen.android.internal.player.media3

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.source.SourceType

// Read-only list view over the entries of this metadata.
val Metadata.entries: List<Metadata.Entry>
  get() {
    // The length is read once, so the view's size is fixed when it is made, while each get reads
    // from the underlying metadata at call time.
    val count = length()

    return object : AbstractList<Metadata.Entry>() {
      override val size: Int
        get() = count

      override fun get(index: Int): Metadata.Entry {
        return this@entries.get(index)
      }
    }
  }

// Read-only list view over the formats of this track group.
val TrackGroup.formats: List<Format>
  get() {
    val count = this.length
    return object : AbstractList<Format>() {
      override val size: Int
        get() = count
      override fun get(index: Int): Format {
        return this@formats.getFormat(index)
      }
    }
  }

/**
 * HLS and HLSX both map to the same HLS MIME string; any other type falls back to its own
 * mimeType.
 */
val SourceType.asExoMimeType: String get() = when (this) {
  SourceType.HLS,
  SourceType.HLSX -> "application/x-mpegURL"
  SourceType.DASH -> "application/dash+xml"
  else -> this.mimeType
}

/**
 * Gives the first element that is an R, or null when none is.
 */
inline fun <reified R> Iterable<*>.findIsInstance(): R? =
  firstOrNull { it is R } as R?

val TrackSelectionOverride.firstFormat: Format?
  get() {
    // An override with no track indices gives null instead of reading the group.
    val firstTrackIndex = trackIndices.firstOrNull() ?: return null
    return mediaTrackGroup.getFormat(firstTrackIndex)
  }

/**
 * Only SRT, TTML and WEBVTT have a MIME string here; every other type gives null.
 */
val TextTrackType.asExoMimeType: String?
  get() {
    return when (this) {
      TextTrackType.SRT -> "application/x-subrip"
      TextTrackType.TTML -> "application/ttml+xml"
      TextTrackType.WEBVTT -> "text/vtt"
      else -> null
    }
  }
