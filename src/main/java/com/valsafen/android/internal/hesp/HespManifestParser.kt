/*
 * Parses a manifest stream for Media3's ParsingLoadable by reading the whole stream as text and
 * decoding it into a HespManifest. It then sets the links the JSON cannot carry: the manifest's
 * base URL, each presentation's parent and each audio and video track's parent presentation.
 */
package com.valsafen.android.internal.hesp

import androidx.media3.exoplayer.upstream.ParsingLoadable
import android.net.Uri
import java.io.IOException
import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

internal class HespManifestParser : ParsingLoadable.Parser<HespManifest> {
    // The default JSON configuration with configureJson applied.
    private val json: Json = Json { configureJson(this) }

    private fun configureJson(builder: JsonBuilder) {
        // Unknown JSON fields are skipped instead of failing the decode.
        builder.ignoreUnknownKeys = true
    }

    @Throws(IOException::class)
    override fun parse(uri: Uri, inputStream: InputStream): HespManifest {
        val manifest = json.decodeFromString(HespManifest.serializer(), inputStream.bufferedReader().readText())
        manifest.manifestUrl = uri.buildUpon().appendEncodedPath("../").build()
        manifest.presentations.forEach { presentation ->
            presentation.parent = manifest
            PresentationTracks.setTrackParents(presentation.audio, presentation)
            PresentationTracks.setTrackParents(presentation.video, presentation)
        }
        return manifest
    }
}
