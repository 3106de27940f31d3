/*
 * Each extract call parses every date range tag into a map of attributes. It adds one cue for each
 * ID the track does not yet hold, to a single track that it creates on first need and registers
 * with both the track list and the cue updater. reset takes that track out of both, so the next
 * extract starts a new one.
 */
@file:JvmName("HlsFactory")

package com.valsafen.android.internal.hls

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.hls.HlsManifest
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.internal.player.track.texttrack.CueUpdater
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.player.track.texttrack.cue.Cue
import com.valsafen.android.internal.player.track.texttrack.list.TextTrackList
import org.json.JSONObject

/**
 * Turns the EXT-X-DATERANGE tags of an HLS media playlist into cues of a hidden metadata track,
 * made when the first date range is seen. A date range is placed on the player's timeline through
 * the program date time of the window.
 */
/** The pattern of one attribute of an EXT-X-DATERANGE tag. */
internal fun create() = Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""")

internal class DateRangeExtractor(
    private val textTracks: TextTrackList,
    private val cueUpdater: CueUpdater,
) : TextTrackImpl.Adapter {
    // Setting the current mode again is ignored; any other value is passed on through change() on
    // the track, if one exists.
    override var mode: TextTrackMode = TextTrackMode.HIDDEN
        set(value) {
            if (field == value) return
            field = value
            track?.change()
        }

    var track: TextTrackImpl? = null
        private set

    // Returns without changes unless the window holds an HLS media playlist and has a known start
    // time.
    fun extract(window: Timeline.Window, windowAbsolutePositionMs: Long) {
        val playlist = (window.manifest as? HlsManifest)?.mediaPlaylist ?: return
        if (window.windowStartTimeMs == C.TIME_UNSET) return
        for (tag in playlist.tags) {
            if (!tag.startsWith(TAG)) continue
            val attributes = parseAttributes(tag.substring(TAG.length))
            val id = attributes["ID"] ?: continue
            val startDateMs = attributes["START-DATE"]?.let { Util.parseXsDateTime(it) } ?: continue
            // The track is only created after a tag has both an ID and a parsable START-DATE.
            val track = track ?: createTrack()
            // A playlist refresh repeats the same tags, so a known ID is skipped and never
            // updated.
            if (track.cues.asList().any { it.id == id }) continue
            // The time is in seconds on the player's timeline; for example, window position 10 000
            // ms, start date 50 000 ms after the window start gives (10 000 + 50 000) / 1000 =
            // 60.0.
            val startTime = (windowAbsolutePositionMs + startDateMs - window.windowStartTimeMs) / 1000.0
            // END-DATE wins, then DURATION, then PLANNED-DURATION; for example, an END-DATE 30 s
            // after the start date puts the end at 90.0, and with none of the three the cue never
            // ends.
            val endTime = attributes["END-DATE"]?.let { startTime + (Util.parseXsDateTime(it) - startDateMs) / 1000.0 }
                ?: (attributes["DURATION"] ?: attributes["PLANNED-DURATION"])?.toDoubleOrNull()?.let { startTime + it }
                ?: Double.POSITIVE_INFINITY
            // The content holds every parsed attribute as a string, quotes removed.
            track.addCue(Cue(id, startTime = startTime, endTime = endTime, content = JSONObject(attributes as Map<*, *>)))
        }
    }

    fun reset() {
        track?.let {
            textTracks.removeTrack(it)
            cueUpdater.removeTrack(it)
        }
        track = null
    }

    private fun createTrack(): TextTrackImpl = TextTrackImpl(
        label = "daterange",
        kind = TextTrackKind.METADATA.type,
        readyState = TextTrackReadyState.LOADED,
        adapter = this,
    ).also {
        track = it
        textTracks.addTrack(it)
        cueUpdater.addTrack(it)
    }

    private companion object {
        const val TAG = "#EXT-X-DATERANGE:"
        private val ATTRIBUTE by lazy { create() }

        /**
         * Quoted values may hold commas, so `ID="a,b",DURATION=5` gives ID to a,b and DURATION to
         * 5; a repeated key keeps its last value.
         */
        fun parseAttributes(list: String): Map<String, String> =
            ATTRIBUTE.findAll(list).associate { it.groupValues[1] to it.groupValues[2].removeSurrounding("\"") }
    }
}
