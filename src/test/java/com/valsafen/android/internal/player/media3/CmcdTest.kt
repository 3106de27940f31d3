/*
 * Checks how PlayerMediaSourceFactory applies each CMCDTransmissionMode carried in a TypedSource.
 * For every mode it prepares an HLS media source whose playlist path is the mode name. A
 * TestServer records, per path, whether CMCD data arrived in headers, in the query or nowhere, and
 * which keys it held. The expected map holds one entry per mode.
 */
package com.valsafen.android.internal.player.media3

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.network.TestServer
import com.valsafen.android.internal.network.respond
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class CmcdTest {
    @Test fun cmcdKeysGoInTheHeadersOrTheQueryOrNowhere() {
        // Per mode: where the playlist request carried CMCD data, and the keys it held.
        val seen = ConcurrentHashMap<String, String>()
        TestServer { exchange ->
            val headers = exchange.requestHeaders.filterKeys { it.lowercase().startsWith("cmcd-") }.values.flatten()
            // A request without a query gives an empty string, which yields no CMCD parameter.
            val query = exchange.requestURI.query.orEmpty().split('&').filter { it.startsWith("CMCD=") }.map { it.removePrefix("CMCD=") }
            // Each value is a comma-separated list of key=value pairs, and only the keys are kept
            // and sorted. For example, ot=m,sf=h gives [ot, sf].
            val keys = (headers + query).flatMap { it.split(',') }.map { it.substringBefore('=') }.sorted()
            // Records which channels carried the data, so a mode that sends it both ways would
            // show as [headers, query].
            val where = listOfNotNull("headers".takeIf { headers.isNotEmpty() }, "query".takeIf { query.isNotEmpty() })
            // putIfAbsent keeps only the first request for each path, so later requests for the
            // same path cannot change the result.
            seen.putIfAbsent(exchange.requestURI.path.removePrefix("/"), "$where $keys")
            // A minimal finished playlist, enough for the source to start preparing.
            exchange.respond(200, "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-ENDLIST\n")
        }.use { server ->
            for (mode in CMCDTransmissionMode.values()) {
                val src = server.url("/$mode").toString()
                // The mode reaches the factory only through the bundle stored in the media
                // metadata extras.
                val extras = TypedSourceBundle(TypedSource(src, SourceType.HLS, cmcdTransmissionMode = mode), emptyList()).toBundle()
                val item = MediaItem.Builder().setUri(src).setMimeType(MimeTypes.APPLICATION_M3U8)
                    .setMediaMetadata(MediaMetadata.Builder().setExtras(extras).build()).build()
                // A plain DefaultHttpDataSource factory is used, so any CMCD data must come from
                // PlayerMediaSourceFactory.
                val source = PlayerMediaSourceFactory(DefaultHttpDataSource.Factory()).createMediaSource(item)
                val caller = MediaSource.MediaSourceCaller { _, _ -> }
                source.prepareSource(caller, null, PlayerId.UNSET)
                // Waits for up to 500 × 10 ms = 5 s for this mode's playlist request, then moves
                // on either way.
                repeat(500) { if (!seen.containsKey(mode.name)) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
                source.releaseSource(caller)
            }
        }
        // DISABLED still reaches the server but carries no CMCD data, so it records "[] []".
        assertEquals(mapOf(
            "HTTP_HEADER" to "[headers] [ot, sf, sid]",
            "QUERY_ARGUMENT" to "[query] [ot, sf, sid]",
            "DISABLED" to "[] []",
        ), seen)
    }
}
