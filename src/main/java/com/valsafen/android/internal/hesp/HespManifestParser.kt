package com.valsafen.android.internal.hesp

import D0.G_2
import android.net.Uri
import java.io.IOException
import java.io.InputStream

internal class HespManifestParser : G_2 {
    private val json: E6.c_2

    init {
        // Copies the default JSON configuration, applies configureJson and builds the JSON instance from it
        val from = E6.c_2.d
        val builder = E6.d_2()
        val configuration = from.a
        builder.a = configuration.c
        builder.b = configuration.b
        val indent = configuration.e as String
        builder.c = indent
        builder.d = configuration.f as String
        builder.e = configuration.g_3 as E6.a_2
        builder.f = configuration.d
        builder.g = from.b
        configureJson(builder)
        // indent was read before configureJson ran, so construction fails whenever the default
        // configuration carries another indent.
        require(indent == "    ") { "Indent should not be specified when default printing mode is used" }
        val jsonConfiguration = E6.f_2(builder.b, builder.a, builder.c, builder.d, builder.f, builder.e)
        json = E6.g_2(jsonConfiguration, builder.g)
    }

    private fun configureJson(builder: E6.d_2) {
        builder.b = true
    }

    @Throws(IOException::class)
    override fun parse(uri: Uri, inputStream: InputStream): HespManifest {
        val manifest = json.a(HespManifest.serializer(), inputStream.bufferedReader().readText()) as HespManifest
        manifest.manifestUrl = uri.buildUpon().appendEncodedPath("../").build()
        // Back-references are not in the JSON, so they are linked here before the manifest is
        // returned.
        manifest.presentations.forEach { presentation ->
            presentation.parent = manifest
            PresentationTracks.setTrackParents(presentation.audio, presentation)
            PresentationTracks.setTrackParents(presentation.video, presentation)
        }
        return manifest
    }
}
