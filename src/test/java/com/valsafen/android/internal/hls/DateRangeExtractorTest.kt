/*
 * Parses a small live HLS media playlist with one EXT-X-DATERANGE and hands it to
 * DateRangeExtractor inside a hand-built Timeline.Window. The extractor turns the date range into
 * a cue on a metadata text track and adds that track to a TextTrackList. The cue is placed on the
 * player's timeline using the window's offset. Extracting twice must not duplicate the cue, and
 * reset removes the track.
 */
package com.valsafen.android.internal.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser
import com.valsafen.android.internal.player.BasicContentPlayer
import com.valsafen.android.internal.player.track.texttrack.CueUpdater
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class DateRangeExtractorTest {
    @Test
    fun dateRangesBecomeCuesOfAMetadataTrack() {
        val playlist = HlsPlaylistParser().parse(
            Uri.parse("https://example.com/live.m3u8"),
            """#EXTM3U
              |#EXT-X-TARGETDURATION:6
              |#EXT-X-PROGRAM-DATE-TIME:2024-01-01T00:00:00.000Z
              |#EXT-X-DATERANGE:ID="ad1",CLASS="com.example.ad",START-DATE="2024-01-01T00:00:06.000Z",DURATION=4.5
              |#EXTINF:6.0,
              |seg0.ts
              |#EXTINF:6.0,
              |seg1.ts
              |""".trimMargin().byteInputStream()
        ) as HlsMediaPlaylist
        // HlsManifest's constructor is not public, so reflection builds one that holds only the
        // media playlist and no multivariant playlist.
        val manifest = HlsManifest::class.java.getDeclaredConstructor(HlsMultivariantPlaylist::class.java, HlsMediaPlaylist::class.java)
            .apply { isAccessible = true }.newInstance(null, playlist)
        // windowStartTimeMs equals the playlist's PROGRAM-DATE-TIME in epoch milliseconds, and the
        // 12 000 000 µs duration covers the two 6 s segments.
        val window = Timeline.Window().set(
            Any(), MediaItem.EMPTY, manifest, C.TIME_UNSET, 1_704_067_200_000L, C.TIME_UNSET,
            true, false, null, 0, 12_000_000, 0, 0, 0
        )
        val textTracks = TextTrackList()
        // A proxy that answers every call with null gives CueUpdater a BasicContentPlayer without
        // constructing any player.
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BasicContentPlayer::class.java)) { _, _, _ -> null } as BasicContentPlayer
        val extractor = DateRangeExtractor(textTracks, CueUpdater(player))

        // The window starts 100 s into the player's timeline; the date range 6 s into the window.
        extractor.extract(window, 100_000)
        // A second extract with the same window must still leave one cue, as the size check below
        // requires.
        extractor.extract(window, 100_000)

        val cues = extractor.track!!.cues.asList()
        assertEquals(listOf(extractor.track), textTracks.toList())
        assertEquals(1, cues.size)
        // The cue starts at the 100 s offset plus 6 s and ends 4.5 s later, at 110.5.
        assertEquals(106.0, cues[0].startTime, 1e-9)
        assertEquals(110.5, cues[0].endTime, 1e-9)
        // The cue content keeps the date range's attributes, keyed by attribute name.
        assertEquals("com.example.ad", cues[0].content!!.getString("CLASS"))
        // Reset takes the track out of the list, not just its cues.
        extractor.reset()
        assertEquals(0, textTracks.length())
    }
}
