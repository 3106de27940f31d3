/*
 * Builds Media3 track groups from a presentation's video and audio renditions, dropping video
 * qualities above a bitrate cap. Each video yields a "VID-i" group, then an optional "CC-vid-i"
 * caption group and always a "timecode-vid-i" group, and all "AUD-i" audio groups come after the
 * video ones. Caption and timecode groups are recorded against their parent video group, so
 * callers can look up in either direction. Every built format, including those filtered out, maps
 * back to the Quality it came from.
 */
package com.valsafen.android.internal.hesp

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.source.TrackGroupArray

class PresentationTrackGroups(presentation: Presentation, maxBitrate: Double) {
    /**
     * Keyed by the parent video group; lookups depend on TrackGroup equality, which compares the
     * id and the formats.
     */
    private val embeddedCaptions: Map<TrackGroup, TrackGroup>
    private val embeddedTimecodes: Map<TrackGroup, TrackGroup>
    val trackGroups: TrackGroupArray

    /**
     * Format equality is by field content, so an equal Format built elsewhere still finds its
     * Quality here.
     */
    private val formatToQualityMap: Map<Format, Quality>

    init {
        val groups = mutableListOf<TrackGroup>()
        val captions = mutableMapOf<TrackGroup, TrackGroup>()
        val timecodes = mutableMapOf<TrackGroup, TrackGroup>()
        val formatToQualityMap = mutableMapOf<Format, Quality>()
        for ((index, video) in presentation.video.withIndex()) {
            val formats = video.qualities.map { quality ->
                Format.Builder().apply {
                    this.setId(quality.id)
                    this.setLabel(quality.id)
                    this.setCodecs(quality.codecs)
                    this.setSampleMimeType(MimeTypes.getMediaMimeType(quality.codecs))
                    this.setPeakBitrate(quality.bandwidth)
                    // Frame rate is value divided by scale, e.g. 30000 over 1001 gives about
                    // 29.97.
                    this.setFrameRate(quality.frameRate.value.toDouble().toFloat() / quality.frameRate.scale.toDouble().toFloat())
                    this.setHeight(quality.resolution.height)
                    this.setWidth(quality.resolution.width)
                    // The average bitrate is set only when the quality has one; otherwise the
                    // format carries just the peak.
                    quality.averageBandwidth?.let {
                        this.setAverageBitrate(it)
                    }
                }.build().also {
                    // Records every format, including those the bitrate filter drops below.
                    formatToQualityMap[it] = quality
                }
            }

            // Fall back to the lowest bitrate format when none fits within maxBitrate
            val formatsForTrackGroup = formats.filter { it.bitrate.toDouble() <= maxBitrate }.toMutableList().ifEmpty {
                formats.minByOrNull { it.bitrate }?.let {
                    mutableListOf(it)
                } ?: mutableListOf()
            }

            // The group id carries the video's position in presentation.video, so ids stay
            // distinct across videos.
            val trackGroup = TrackGroup(
                "VID-$index",
                *formatsForTrackGroup.toTypedArray()
            )

            groups.add(trackGroup)

            if (video.captions != null) {
                // Caption format ids are positions within this video's caption list, so they are
                // unique only inside this group.
                val closedCaptionGroup = TrackGroup(
                    "CC-vid-$index",
                    *video.captions.mapIndexed { innerIndex, caption ->
                        Format.Builder().apply {
                            this.setId(innerIndex.toString())
                            this.setSampleMimeType(MimeTypes.normalizeMimeType("application/cea-608"))
                            this.setLanguage(caption.language)
                            this.setLabel(caption.label)
                        }.build()
                    }.toTypedArray()
                )
                groups.add(closedCaptionGroup)
                // Keyed by the filtered video group just built, the same group that goes into
                // trackGroups.
                captions[trackGroup] = closedCaptionGroup
            }
            // Every video group gets its own timecode group, its id told apart by the index, not just
            // "timecode".
            val embeddedTimecodeGroup = TrackGroup(
                "timecode-vid-$index",
                Format.Builder().apply {
                    this.setId("timecode")
                    this.setLabel("timecode")
                    this.setSampleMimeType(MimeTypes.normalizeMimeType("application/timecode"))
                }.build()
            )
            groups.add(embeddedTimecodeGroup)
            timecodes[trackGroup] = embeddedTimecodeGroup
        }
        // Audio qualities are not checked against maxBitrate, so every quality becomes a format;
        // the label and language come from the audio track, not the quality.
        for ((index, audio) in presentation.audio.withIndex()) {
            val formats = audio.qualities.map { quality ->
                Format.Builder().apply {
                    this.setId(quality.id)
                    this.setLabel(audio.label)
                    this.setSampleMimeType(MimeTypes.getMediaMimeType(quality.codecs))
                    this.setLanguage(audio.language)
                    this.setCodecs(quality.codecs)
                    this.setSampleRate(quality.sampleRate)
                    this.setPeakBitrate(quality.bandwidth)
                    audio.channels?.let {
                        this.setChannelCount(it)
                    }
                }.build().also {
                    formatToQualityMap[it] = quality
                }
            }

            val trackGroup = TrackGroup(
                "AUD-$index",
                *formats.toTypedArray()
            )

            groups.add(trackGroup)
        }

        trackGroups = TrackGroupArray(*groups.toTypedArray())
        this.embeddedCaptions = captions
        this.embeddedTimecodes = timecodes
        this.formatToQualityMap = formatToQualityMap
    }

    fun formatToQuality(format: Format): Quality? {
        return formatToQualityMap[format]
    }

    fun getEmbeddedCaptions(trackGroup: TrackGroup): TrackGroup? {
        return embeddedCaptions[trackGroup]
    }

    fun getEmbeddedTimecodes(trackGroup: TrackGroup): TrackGroup? {
        return embeddedTimecodes[trackGroup]
    }

    /**
     * Reverse lookup by a linear scan of both maps, captions first; video, audio or unknown groups
     * give null.
     */
    fun getParentOfEmbeddedTrackGroup(trackGroup: TrackGroup): TrackGroup? {
        return embeddedCaptions.firstNotNullOfOrNull { entry ->
            if (entry.value == trackGroup) {
                entry.key
            } else {
                null
            }
        } ?: embeddedTimecodes.firstNotNullOfOrNull { entry ->
            if (entry.value == trackGroup) {
                entry.key
            } else {
                null
            }
        }
    }

    /**
     * True only for registered caption or timecode groups; video and audio groups give false.
     */
    fun isEmbeddedTrackGroup(trackGroup: TrackGroup): Boolean {
        return embeddedCaptions.values.contains(trackGroup) || embeddedTimecodes.values.contains(trackGroup)
    }
}
