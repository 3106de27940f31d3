/*
 * Carries a typed source and its text tracks through an Android Bundle as Gson JSON strings, with
 * fromBundle reading back the same two keys that toBundle writes.
 */
package com.valsafen.android.internal.player.media3

import android.os.Bundle
import com.valsafen.android.api.source.TextTrackDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.util.gson.GsonProvider

class TypedSourceBundle(
  val typedSource: TypedSource,
  val textTracks: List<TextTrackDescription>,
) {
  fun toBundle(): Bundle {
    return Bundle().apply {
      putString("typedSource", GsonProvider.toJson(typedSource))
      // Each track is encoded on its own, so the bundle holds a list of JSON strings, not one JSON
      // array.
      putStringArrayList("textTracks", ArrayList(textTracks.map { GsonProvider.toJson(it) }))
    }
  }

  companion object {
    /**
     * checkNotNull throws IllegalStateException if either key is absent or a JSON string decodes
     * to null.
     */
    fun fromBundle(bundle: Bundle): TypedSourceBundle {
      val typedSource = checkNotNull(GsonProvider.fromJson(
        checkNotNull(bundle.getString("typedSource")),
        TypedSource::class.java
      ))
      val textTracks = checkNotNull(bundle.getStringArrayList("textTracks")).map {
        checkNotNull(GsonProvider.fromJson(
          it,
          TextTrackDescription::class.java
        ))
      }

      return TypedSourceBundle(typedSource, textTracks)
    }
  }
}
