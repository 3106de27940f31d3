/*
 * Exercises the adapters that map Media3 track groups onto the player's own tracks. Video
 * qualities are checked for how they feed the player's selection override and enabled flag. ID3,
 * emsg and timecode metadata are turned into cues, and so are CEA-608 captions. Each adapter is
 * built on a group from the helper, against one real Media3ContentPlayer created with default
 * config. The test then inspects both the resulting track and the player state it changes.
 */
package com.valsafen.android.internal.track

import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.text.CuesWithTiming
import com.google.common.collect.ImmutableList
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.player.track.texttrack.cue.ExoTextTrackCue
import com.valsafen.android.internal.player.track.texttrack.cue.Id3Cue
import com.valsafen.android.internal.text.EmsgBox
import com.valsafen.android.internal.text.VttMetadataEntry
import com.valsafen.android.internal.view.PlayerRenderingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class TrackAdaptersTest {
    private val context = RuntimeEnvironment.getApplication()
    private val network = NetworkClient(context)
    /**
     * A real player backed by a rendering manager on a plain FrameLayout, so that selection
     * overrides and enabled flags can be read back from it.
     */
    private val player = Media3ContentPlayer(
        context, PlayerRenderingManager(context, network, FrameLayout(context)), ValsaFenConfig.Builder().build(),
        network, ContentProtectionIntegrationRegistry()
    )

    /**
     * Every format in the group is marked handled, and the one selected flag is applied to all of
     * them.
     */
    private fun group(selected: Boolean, vararg formats: Format) =
        Tracks.Group(TrackGroup(*formats), false, IntArray(formats.size) { C.FORMAT_HANDLED }, BooleanArray(formats.size) { selected })

    @Test
    fun videoTrackQualitiesDriveTheTrackSelection() {
        // Bitrates are listed highest first, and the width is the bitrate over 1000 (3000 and
        // 1000), so each format stays distinct.
        val formats = listOf(3_000_000, 1_000_000).map {
            Format.Builder().setId("v$it").setAverageBitrate(it).setPeakBitrate(it).setWidth(it / 1000).setHeight(360)
                .setSampleMimeType(MimeTypes.VIDEO_H264).build()
        }
        val adapter = VideoTrackAdapter(player, group(true, *formats.toTypedArray()))
        val track = adapter.track
        // Qualities keep the group's format order, so index 1 is the 1 Mbit/s format.
        assertEquals(listOf(3_000_000L, 1_000_000L), track.qualities.map { it.bandwidth })

        // updateEnabled is called before a target quality is set.
        adapter.updateEnabled()
        track.setTargetQuality(track.qualities.getItem(1))
        // The override holds the index within the group, which here is the 1 Mbit/s format.
        assertEquals(listOf(1), player.videoSelectionOverride!!.trackIndices)
        // The active quality follows the format that is reported as playing, not the target.
        adapter.updateActiveQuality(formats[1])
        assertEquals(track.qualities.getItem(1), track.activeQuality)

        // Disabling the track is passed on to the player's video flag.
        track.isEnabled = false
        assertEquals(false, player.videoEnabled)
    }

    @Test
    fun metadataBecomesCues() {
        val id3 = ID3MetadataTrack(player, group(false, Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_ID3).build()))
        // An ID3 cue ends where the next one starts: the cue at 1 s ends at 4 s, and the last one
        // stays open until positive infinity.
        id3.onMetadata(TextInformationFrame("TIT2", null, ImmutableList.of("first")), 1.seconds)
        id3.onMetadata(TextInformationFrame("TIT2", null, ImmutableList.of("second")), 4.seconds)
        val id3Cues = id3.track.cues.asList().map { it as Id3Cue }
        assertEquals(listOf(1.0 to 4.0, 4.0 to Double.POSITIVE_INFINITY), id3Cues.map { it.startTime to it.endTime })
        assertEquals("second", (id3Cues[1].frame as ID3Frame.Text).text)

        val emsg = EmsgMetadataTrack(player, group(false, Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_EMSG).build()))
        // The arguments are scheme, value, duration in ms, id and data; received at 10 s with 2500
        // ms, the cue ends at 12.5.
        emsg.onMetadata(EventMessage("urn:example", "1", 2500, 7, byteArrayOf(1, 2)), 10.seconds)
        val emsgCue = emsg.track.cues.getItem(0)
        assertEquals(12.5, emsgCue.endTime, 0.0)
        assertEquals("urn:example", emsgCue.content!!.getString("schemeIDURI"))

        val timecode = TimecodeTrackAdapter(player, group(false, Format.Builder().setSampleMimeType("application/timecode").build()))
        // The box is encoded and decoded again before it is wrapped. Its payload "01:02:03:04" is
        // expected back as hours 1, minutes 2, seconds 3 and frames 4.
        val box = EmsgBox(1, "urn:timecode", "", 1000, 0, 0, 1, "01:02:03:04".toByteArray())
        timecode.onMetadata(VttMetadataEntry(EmsgBox.decode(java.nio.ByteBuffer.wrap(box.encode()))), 2.seconds)
        val content = timecode.track.cues.getItem(0).content!!
        assertEquals(listOf(1, 2, 3, 4), listOf("hours", "minutes", "seconds", "frames").map { content.getInt(it) })
        assertEquals(TextTrackType.TIMECODE, timecode.track.type)
    }

    @Test
    fun cea608CaptionsBecomeCues() {
        val adapter = ExoTextTrackAdapter(player, group(false, Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_CEA608).build()))
        // A CEA-608 group is labelled CC1 and typed CEA608.
        assertEquals("CC1" to TextTrackType.CEA608, adapter.track.label to adapter.track.type)
        // Setting the mode to SHOWING turns on text rendering in the player.
        adapter.track.mode = TextTrackMode.SHOWING
        assertTrue(player.textEnabled)

        // Both calls carry C.TIME_UNSET as duration, so the cue from 5 s gets its end (7 s) from
        // the empty cue list that follows.
        adapter.onCues(CuesWithTiming(listOf(Cue.Builder().setText("Hello").build()), 0, C.TIME_UNSET), 5.seconds)
        adapter.onCues(CuesWithTiming(listOf(), 0, C.TIME_UNSET), 7.seconds)
        val cue = adapter.track.cues.getItem(0) as ExoTextTrackCue
        assertEquals(Triple("Hello", 5.0, 7.0), Triple(cue.cue.text.toString(), cue.startTime, cue.endTime))
    }
}
