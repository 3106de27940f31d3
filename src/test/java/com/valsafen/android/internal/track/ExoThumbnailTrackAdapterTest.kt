/*
 * Checks that a DASH image adaptation set is turned into one thumbnail cue per tile cell. An
 * inline manifest is parsed, and the adapter is built on a track group whose single format carries
 * the Representation id. The test then reads each cue's start time and its image URL with an xywh
 * fragment. A second call with a later newest-cue time shows which tiles are still emitted.
 */
package com.valsafen.android.internal.track

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import com.valsafen.android.internal.dash.ExtendedDashManifestParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class ExoThumbnailTrackAdapterTest {
    @Test
    fun imageAdaptationSetBecomesTileCues() {
        val manifest = ExtendedDashManifestParser().parse(
            Uri.parse("https://example.com/thumbs.mpd"),
            """<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT32S" minBufferTime="PT2S">
                <Period id="0" start="PT0S"><AdaptationSet id="3" mimeType="image/jpeg" contentType="image">
                  <SegmentTemplate media="tile_${'$'}Number${'$'}.jpg" duration="16" startNumber="1"/>
                  <Representation id="thumbs" bandwidth="12288" width="1024" height="576">
                    <EssentialProperty schemeIdUri="http://dashif.org/thumbnail_tile" value="4x4"/>
                  </Representation></AdaptationSet></Period></MPD>""".byteInputStream()
        )
        // The format id "thumbs" equals the Representation id in the manifest.
        val group = Tracks.Group(TrackGroup(Format.Builder().setId("thumbs").build()), false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(false))
        val adapter = ExoThumbnailTrackAdapter(group)

        val cues = adapter.collectThumbnailCues(Timeline.Window(), manifest, Duration.ZERO)

        // Two 16 s tiles of 4x4 thumbnails of 256x144, one second each.
        assertEquals(32, cues.size)
        // Each tile is 1024x576 cut 4x4 into 256x144 cells over a 16 s segment, so each cell lasts
        // 1 s. Cue 9 is column 9 % 4 = 1 and row 9 / 4 = 2, which gives x 256 and y 288. Cue 16 is
        // the first cell of tile 2, so it sits at 0,0.
        assertEquals(9.0, cues[9].startTime, 0.0)
        assertEquals("https://example.com/tile_1.jpg#xywh=256,288,256,144", cues[9].content!!.getString("content"))
        assertEquals("https://example.com/tile_2.jpg#xywh=0,0,256,144", cues[16].content!!.getString("content"))
        // A tile ends with its segment: from a newest cue at 20 s on, only the second tile is emitted.
        assertEquals(16, adapter.collectThumbnailCues(Timeline.Window(), manifest, 20.seconds).size)
        adapter.destroy()
    }
}
